/*
 * Holds one lazily created, shared counter that starts at zero and only grows through
 * incrementIndex. getInstance builds the instance on its first call and returns that same instance
 * afterward.
 */
package cynelia.com.occasio.scream.functions.debug;

class ArgumentIndexSingleton {

    private static ArgumentIndexSingleton instance;
    private int argumentIndex = 0;

    private ArgumentIndexSingleton(){}

    public static ArgumentIndexSingleton getInstance(){
        if(instance == null)
            instance = new ArgumentIndexSingleton();

        return instance;
    }

    public int getArgumentIndex() {
        return argumentIndex;
    }

    public void incrementIndex() {
        argumentIndex ++;
    }
}
