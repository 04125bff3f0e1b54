package cynelia.com.occasio.utils;

/**
 * Makes its value on the first get, and keeps it
 */
public abstract class LazyLoader<T> {

    private T instance;
    private boolean loaded;

    protected abstract T getInstanceOf();

    public T get() {
        if (!loaded) {
            instance = getInstanceOf();
            loaded = true;
        }
        return instance;
    }

}
