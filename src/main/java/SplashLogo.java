/*
 * Loads the splash logo with the frame counter at zero; on failure it prints the error and sets
 * the canvas to state 1.
 */
import javax.microedition.lcdui.Image;

public final class SplashLogo
{

    SplashLogo()
    {
        frames = 0;
        try
        {
            logo = Image.createImage("/img/logo.png");
            return;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        Main.canvas.setState(1);
    }

    Image logo;
    int frames;
}
