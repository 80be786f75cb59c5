import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/** The tests share one running MIDlet, so they run in this order; quitting ends it, last. */
@RunWith(Suite.class)
@Suite.SuiteClasses({MenuTest.class, AccountTest.class, WorldTest.class, EditorTest.class, GameMenuTest.class, ServerDialogTest.class, SocialTest.class, QuitTest.class})
public class AllTests {
}
