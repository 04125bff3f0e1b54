package cynelia.com.occasio.storyboard;

/**
 * One interface (screen) of the storyboard, as the data names it
 */
public class StoryboardInterface {

    private final String title;

    public StoryboardInterface(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

}
