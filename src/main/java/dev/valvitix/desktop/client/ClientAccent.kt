package dev.valvitix.desktop.client

import dev.valvitix.desktop.client.cloud.GrnAccount
import dev.valvitix.desktop.client.cloud.GrnLicense
import java.awt.Color
import java.awt.Component
import javax.swing.JOptionPane

/**
 * El color de acento del cliente: el naranja GRN o un color propio.
 *
 * LICENCIA: elegir el color es una ventaja de la LICENCIA. En GRATIS queda fijo en
 * el naranja GRN y al pedir cambiarlo se explica y se ofrece ver la licencia.
 */
object ClientAccent {

    /**
     * Las opciones de tinte que ofrece el desplegable. [light]/[dark] son el color
     * RGB del acento en modo claro y oscuro.
     */
    enum class Option(val key: String, val label: String, val labelEn: String, val light: Int, val dark: Int) {
        /**
         * The key is what gets saved in settings. Renaming one makes saved choices fall back to
         * orange through parse. The order of the entries is also the order of the dropdown.
         */
        ORANGE("orange", "Naranja GRN (predeterminado)", "GRN orange (default)", 0x963E09, 0xFF9B54),
        TEAL("teal", "Turquesa", "Teal", 0x0B6B6B, 0x4FD1C5),
        BLUE("blue", "Azul", "Blue", 0x1D5FA8, 0x7DB8FF),
        VIOLET("violet", "Violeta", "Violet", 0x6B3FA0, 0xB79CFF),
        GREEN("green", "Verde", "Green", 0x2E6B2E, 0x7BD389),
        ROSE("rose", "Rosa", "Pink", 0xA3214F, 0xFF8FB1);

        /** El color mostrado para este tinte en el modo dado (claro / oscuro). */
        fun color(light: Boolean): Color = Color(if (light) this.light else this.dark)

        /** El nombre mostrado en el desplegable, en el idioma activo. */
        fun text(): String = if (I18n.english) labelEn else label
    }

    private const val SETTING = "accent"

    /** La opción de [key], o el naranja GRN de marca si se desconoce. */
    fun parse(key: String?): Option = Option.entries.firstOrNull { it.key == key } ?: Option.ORANGE

    /** El tinte guardado, o el naranja GRN de marca si no hay ninguno o se desconoce. */
    fun stored(): Option = parse(I18n.setting(SETTING))

    /**
     * Si al usuario actual se le permite usar su propio tinte. Solo con una edición
     * distinta de la gratuita; ante cualquier error, no.
     */
    fun mayChoose(): Boolean = runCatching {
        // runCatching turns any failure while reading the licence into "not allowed", so an error
        // never unlocks a custom tint.
        GrnAccount.license.decision().edition != GrnLicense.Edition.FREE
    }.getOrDefault(false)

    /**
     * El tinte que usa el tema: la opción guardada, o el naranja GRN de marca si no
     * hay licencia para usar otra.
     */
    fun effective(): Option =
        stored().takeIf { it == Option.ORANGE || mayChoose() } ?: Option.ORANGE

    /**
     * El color de la superficie marcada/pulsada del tinte: tonos fijos para el
     * naranja, y para los demás su acento mezclado con el fondo claro u oscuro.
     */
    fun selectedSurface(option: Option, light: Boolean): Int =
        if (option == Option.ORANGE) {
            // Orange uses fixed tones instead of a blend, so these two values alone decide its
            // look.
            if (light) 0xFFEEE1 else 0x342C29
        } else if (light) {
            // 10% accent over white. For example, teal 0x0B6B6B gives R 11·0.1+255·0.9 = 230, G
            // and B 107·0.1+229.5 = 240, so the result is 0xE6F0F0.
            blend(option.light, 0xFFFFFF, 0.10f)
        } else {
            blend(option.dark, 0x192330, 0.14f)
        }

    /**
     * Linear mix per RGB channel, where amount is the weight of top. toInt truncates, and coerceIn
     * holds 0..255 even when amount is outside 0..1. Alpha bits are dropped from the result.
     */
    fun blend(top: Int, base: Int, amount: Float): Int {
        fun channel(shift: Int): Int {
            val a = (top shr shift) and 0xFF
            val b = (base shr shift) and 0xFF
            return (a * amount + b * (1f - amount)).toInt().coerceIn(0, 255)
        }
        // Infix calls run left to right, so this is (R shl 16) or (G shl 8) or B.
        return channel(16) shl 16 or (channel(8) shl 8) or channel(0)
    }

    /**
     * El contraste WCAG de una pareja primer-plano/fondo (≥ 4.5 se lee cómodo): por
     * luminancia relativa.
     */
    fun contrast(a: Int, b: Int): Double {
        fun lum(c: Int): Double {
            fun ch(shift: Int): Double {
                val v = ((c shr shift) and 0xFF) / 255.0
                // WCAG sRGB linearisation. Values at or below 0.03928 use the linear segment.
                return if (v <= 0.03928) v / 12.92 else Math.pow((v + 0.055) / 1.055, 2.4)
            }
            return 0.2126 * ch(16) + 0.7152 * ch(8) + 0.0722 * ch(0)
        }
        val (la, lb) = lum(a) to lum(b)
        // The +0.05 keeps the ratio finite. It runs from 1 for equal colours to 21 for white
        // against black (1.05 / 0.05).
        return (maxOf(la, lb) + 0.05) / (minOf(la, lb) + 0.05)
    }

    /**
     * Abre el desplegable de tinte y guarda la elección. Sin licencia de pago nada
     * lo cambia: se explica POR QUÉ se ve el naranja GRN y se ofrece ver la licencia.
     *
     * @param seeEdition muestra la información de la edición y la licencia.
     */
    fun choose(parent: Component, seeEdition: () -> Unit) {
        // The licence is checked before the dropdown opens, so without a licence the stored value
        // can never change from here.
        if (!mayChoose()) {
            askForLicence(
                parent = parent,
                title = I18n.tr("Color de acento"),
                message = I18n.tr(PREMIUM_REQUIRED),
                seeEdition = seeEdition,
            )
            return
        }
        val options = Option.entries
        val labels = options.map { it.text() }.toTypedArray()
        val current = stored()
        // Cancel or closing the dialog returns null, and as? … ?: return leaves without saving.
        val picked = JOptionPane.showInputDialog(
            parent,
            I18n.tr("Elige el color de acento. Se aplicará al volver a abrir GRN Player."),
            I18n.tr("Color de acento"), JOptionPane.QUESTION_MESSAGE,
            null, labels, labels[current.ordinal],
        ) as? String ?: return
        // The label goes back to its option by index, which only works because labels are built
        // from options in the same order.
        val choice = options.getOrNull(labels.indexOf(picked)) ?: return
        // An unchanged choice neither writes the setting nor shows the restart message.
        if (choice == current) return
        // If the save fails, the user is told and the success message is not shown.
        if (!I18n.saveSetting(SETTING, choice.key)) {
            JOptionPane.showMessageDialog(parent, I18n.tr("No se pudo guardar el color en este equipo."))
            return
        }
        JOptionPane.showMessageDialog(parent, I18n.tr("Color guardado. Cierra y vuelve a abrir GRN Player para aplicarlo."))
    }

    const val PREMIUM_REQUIRED =
        "Elegir el color de acento es una ventaja de la licencia. Con la edición gratuita se mantiene el naranja GRN."

    /**
     * La solicitud común («necesitas licencia») con el botón directo a la licencia.
     */
    fun askForLicence(parent: Component, title: String, message: String, seeEdition: () -> Unit) {
        val seeLicence = I18n.tr("Ver licencia")
        val cancel = I18n.tr("Cancelar")
        val answer = JOptionPane.showOptionDialog(
            parent, message, title,
            JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE,
            null, arrayOf(seeLicence, cancel), cancel,
        )
        // Index 0 is "Ver licencia". Cancel gives 1 and closing the window gives -1, and both do
        // nothing.
        if (answer == 0) seeEdition()
    }
}
