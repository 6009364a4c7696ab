package com.ralvavan.dp.reader.layoutelements;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.ReaderFactory;
import com.ralvavan.dp.reader.engine.IReaderFactory;
import com.ralvavan.dp.reader.layoutelements.frame.LEFrame;
import com.ralvavan.dp.reader.layoutelements.quizz.LEElementQuizz;
import com.ralvavan.dp.reader.layoutelements.quizz.LEQuizz;
import com.ralvavan.dp.reader.layoutelements.quizz.elementquiz.LECheckbox;
import com.ralvavan.dp.reader.layoutelements.quizz.utils.QuizSubmitResult;
import com.ralvavan.dp.reader.layoutelements.togglebutton.LEToggleButton;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEElementQuizzDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEFrameDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEToggleButtonDescription;
import com.ralvavan.dp.reader.model.layoutelements.elementquizdescription.LECheckboxDescription;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The elements a page declares, on a small magazine issue opened as the app opens one: parsed into
 * the page, shown on it, and answering their part of the job.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = android.app.Application.class)
public class LayoutElementsJobsTest {

    private static final String PAGE = "<frame id=\"f1\" x=\"0\" y=\"0\" width=\"100\" height=\"100\" color=\"#FF0000FF\"/>"
            + "<toggleButton id=\"t1\" x=\"100\" y=\"0\" width=\"100\" height=\"100\"/>"
            + "<elementQuizz id=\"q1\" x=\"0\" y=\"200\" width=\"300\" height=\"100\" backgroundColor=\"#FFFFFFFF\">"
            + "<elementType typeId=\"checkboxes\" oneAnswerOnly=\"0\"/><question>Which are red?</question>"
            + "<checkbox value=\"A\" score=\"2\" isAnswer=\"true\"><objectReference id=\"imgA\"/></checkbox>"
            + "<checkbox value=\"B\" score=\"-1\" isAnswer=\"false\"><objectReference id=\"imgB\"/></checkbox>"
            + "</elementQuizz>";

    private static final String PAGE_WITH_ACTIONS = "<frame id=\"f1\" x=\"0\" y=\"0\" width=\"100\" height=\"100\" color=\"#FF0000FF\"/>"
            + "<pageActions id=\"pa\" x=\"0\" y=\"0\" width=\"1\" height=\"1\"><pageDidAppears>"
            + "<action name=\"hideElement\" contentId=\"f1\" hidden=\"1\"/></pageDidAppears></pageActions>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pageParsesAndShowsTheElementsItDeclares() throws Exception {
        ReaderActivity reader = open(issue(folder.newFolder(), PAGE));

        List<Class<?>> declared = new ArrayList<Class<?>>();
        for (LayoutElementDescription description : reader.getAveDocument().getPage(reader, 0, 0).getLayoutElements()) {
            declared.add(description.getClass());
        }
        assertTrue(declared.contains(LEFrameDescription.class));
        assertTrue(declared.contains(LEToggleButtonDescription.class));
        assertTrue(declared.contains(LEElementQuizzDescription.class));

        List<LayoutElement<?>> shown = elements(reader.getReaderView());
        assertNotNull(find(shown, LEFrame.class));
        assertNotNull(find(shown, LEToggleButton.class));
        LEElementQuizz quiz = find(shown, LEElementQuizz.class);
        assertNotNull(quiz);
        assertTrue(quiz.getLayoutElementDescription().getLEElementQuiz() instanceof LECheckboxDescription);
    }

    @Test
    public void checkboxQuizScoresTheCheckedBoxes() throws Exception {
        ReaderActivity reader = open(issue(folder.newFolder(), PAGE));
        LEElementQuizz quiz = find(elements(reader.getReaderView()), LEElementQuizz.class);
        LECheckbox checkbox = (LECheckbox) quiz.getLEElementQuiz();
        final List<QuizSubmitResult> submitted = new ArrayList<QuizSubmitResult>();
        LEQuizz quizz = new LEQuizz(reader) {
            @Override
            public void addScoreToSubmit(QuizSubmitResult score) {
                submitted.add(score);
            }
        };

        checkbox.updateCheck("imgA", true);
        checkbox.sendScoreToSubmit(quizz);
        checkbox.updateCheck("imgB", true);
        checkbox.sendScoreToSubmit(quizz);
        checkbox.updateCheck("imgB", false);
        checkbox.sendScoreToSubmit(quizz);

        assertTrue(submitted.get(0).isCorrect());
        assertEquals(2.0, submitted.get(0).getScore(), 0.0);
        assertFalse(submitted.get(1).isCorrect());
        assertEquals(1.0, submitted.get(1).getScore(), 0.0);
        assertTrue(submitted.get(2).isCorrect());
        assertTrue(checkbox.canBeUncheck("imgA"));
    }

    @Test
    public void pageActionsRunWhenTheirPageAppears() throws Exception {
        ReaderActivity reader = open(issue(folder.newFolder(), PAGE_WITH_ACTIONS));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));

        LEFrame frame = find(elements(reader.getReaderView()), LEFrame.class);
        assertEquals(View.INVISIBLE, frame.getVisibility());
    }

    private static File issue(File dir, String firstPage) throws Exception {
        write(new File(dir, "documentInfo.xml"), "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<documentInfo><readers><reader id=\"mag\" type=\"Mag\" fileName=\"magazine.xml\" startReader=\"true\""
                + " navigationDocument=\"links.json\"/></readers></documentInfo>");
        write(new File(dir, "links.json"), "{\"navigations\":{\"mag\":{\"content\":[]}}}");
        write(new File(dir, "magazine.xml"), "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<magazine><infos><layouts><layout id=\"portrait\" width=\"768\" height=\"1024\" orientation=\"1\"/></layouts></infos>"
                + "<articles><article id=\"a1\" title=\"Article 1\"><layouts><layout id=\"portrait\">"
                + "<page id=\"p1\" index=\"0\" width=\"768\" height=\"1024\">" + firstPage + "</page>"
                + "<page id=\"p2\" index=\"1\" width=\"768\" height=\"1024\"/>"
                + "</layout></layouts></article></articles></magazine>");
        return dir;
    }

    private static void write(File file, String content) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(content.getBytes("UTF-8"));
        out.close();
    }

    /**
     * Resolves the document through ReaderFactory, as the app does, and starts the reader on it.
     */
    private static ReaderActivity open(File dir) throws Exception {
        final Intent[] resolved = new Intent[1];
        final CountDownLatch done = new CountDownLatch(1);
        new ReaderFactory(RuntimeEnvironment.getApplication(), dir.getPath()).start(new IReaderFactory.EventsListener<Intent>() {
            @Override
            public void onDocTypeDetermined(Intent intent) {
                resolved[0] = intent;
                done.countDown();
            }

            @Override
            public void onDocTypeDeterminationException(Exception e) {
                done.countDown();
            }
        });
        done.await(10, TimeUnit.SECONDS);
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, resolved[0]).setup().get();
        for (int i = 0; i < 200 && (reader.getReaderView() == null || elements(reader.getReaderView()).isEmpty()) && !reader.isFinishing(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return reader;
    }

    private static List<LayoutElement<?>> elements(View view) {
        List<LayoutElement<?>> found = new ArrayList<LayoutElement<?>>();
        if (view instanceof LayoutElement) {
            found.add((LayoutElement<?>) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(elements(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    private static <E> E find(List<LayoutElement<?>> elements, Class<E> type) {
        for (LayoutElement<?> element : elements) {
            if (type.isInstance(element)) {
                return type.cast(element);
            }
        }
        return null;
    }
}
