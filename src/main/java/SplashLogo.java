import javax.microedition.lcdui.Image;

public final class SplashLogo
{

    /**
     * On success the constructor returns early; only when the logo fails to load does the canvas
     * move straight to state 1.
     */
    SplashLogo()
    {
        state = 0;
        try
        {
            logo = Image.createImage("/img/logo.png");
            return;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        Main.gameScreen.setState(1);
    }

    Image logo;
    int state;
}
