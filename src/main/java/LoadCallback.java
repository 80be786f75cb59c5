/**
 * Receives a requested object and its index; ImageLoader calls it on its loader thread, passing
 * null when nothing was loaded.
 */
public interface LoadCallback
{
    void onLoaded(Object obj, int i);
}
