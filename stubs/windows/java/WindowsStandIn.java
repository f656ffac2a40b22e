/*
 * Windows host stand-in: the launcher stubs/windows/run starts the client through. It initialises
 * AWT's fonts, process launching, sockets and JNA while os.name still names this host, as they pick their
 * platform code from it, then sets os.name to "Windows 10" and calls the client's main.
 * -Dgrn.stub.main=Class names another main class to start instead.
 */
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;

public final class WindowsStandIn {
    public static void main(String[] args) throws Throwable {
        java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment();
        new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics()
            .getFontMetrics(new Font(Font.DIALOG, Font.PLAIN, 12)).stringWidth("GRN");
        Class.forName("java.lang.ProcessImpl", true, null);
        java.nio.channels.SocketChannel.open().close();
        java.net.ProxySelector.getDefault();
        Class.forName("com.sun.jna.Native");
        System.setProperty("os.name", "Windows 10");
        String main = System.getProperty("grn.stub.main", "dev.valvitix.desktop.client.ClientMainKt");
        try {
            Class.forName(main).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
