/*
 * Swing option-pane look that builds the standard dialog parts, then restyles the pane with the
 * shared client theme.
 */
package dev.valvitix.desktop.client;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicOptionPaneUI;

public final class ClientOptionPaneUi extends BasicOptionPaneUI {
    /**
     * Swing calls this factory by reflection; each pane gets its own delegate.
     */
    public static ComponentUI createUI(JComponent component) {
        return new ClientOptionPaneUi();
    }

    @Override
    protected void installComponents() {
        super.installComponents();
        // Runs after the parent call so the message and button parts already exist when the theme
        // is applied.
        ClientTheme.INSTANCE.applyTheme(super.optionPane);
    }
}
