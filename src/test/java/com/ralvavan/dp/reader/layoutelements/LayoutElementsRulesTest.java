/*
 * Checks the rules the layout-element code rests on, under Robolectric so Android classes load.
 * Each test builds its own inputs: an AVEDocument for the parser factory, AveGenAction objects
 * whose XML goes to parsers whose doInBackground is called directly, a quiz description whose type
 * is switched, a JBox2D world stepped until contacts reach the listener, and the LEPersistance
 * singleton after a reset. The two private helpers build collision actions and circular bodies
 * that carry a named PhysicsBody as user data.
 */
package com.ralvavan.dp.reader.layoutelements;

import com.ralvavan.dp.reader.layoutelements.multitrigger.LEMultiTriggerGenActionParser;
import com.ralvavan.dp.reader.layoutelements.physicslight.LEPhysicsLightListener;
import com.ralvavan.dp.reader.layoutelements.quizz.elementquiz.LEElementQuizFactory;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.LEElementQuizzDescription;
import com.ralvavan.dp.reader.model.layoutelements.elementquizdescription.LECheckboxDescription;
import com.ralvavan.dp.reader.model.layoutelements.elementquizdescription.LEFreeTextDescription;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsBody;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsCollisionAction;
import com.ralvavan.dp.reader.parser.layoutelements.LEElementQuizzParser;
import com.ralvavan.dp.reader.parser.layoutelements.LEParserFactory;
import com.ralvavan.dp.reader.parser.layoutelements.LESoundParser;
import com.ralvavan.dp.reader.parser.layoutelements.specific.LEMenuParser;

import org.jbox2d.collision.shapes.CircleShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.World;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the elements' jobs rest on: which parser reads a tag, how generic action data is read,
 * which quiz a type makes, when a collision action holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = android.app.Application.class)
public class LayoutElementsRulesTest {

    @Test
    public void tagsFindTheirParserAndUnknownTagsNone() {
        AVEDocument document = new AVEDocument("/doc");
        // The upper-case tag and the lower-case tags must both resolve to their parser classes.
        assertTrue(LEParserFactory.getLayoutElementParser(document, "ELEMENTQUIZZ") instanceof LEElementQuizzParser);
        assertTrue(LEParserFactory.getLayoutElementParser(document, "menubayard") instanceof LEMenuParser);
        assertTrue(LEParserFactory.getLayoutElementParser(document, "audio") instanceof LESoundParser);
        // An unknown tag and a null tag must both yield null rather than throw, so callers of the
        // factory have to handle a missing parser.
        assertNull(LEParserFactory.getLayoutElementParser(document, "noSuchElement"));
        assertNull(LEParserFactory.getLayoutElementParser(document, null));
    }

    @Test
    public void genericActionDataIsReadPerActionDataAndBadXmlGivesNone() {
        AveGenAction action = new AveGenAction("setText");
        action.setActionXml("<action name=\"setText\"><actionData text=\"Hello\"/><actionData text=\"World\" size=\"2\"/></action>");
        // doInBackground runs on the test thread, so the parse is synchronous and its result can
        // be read at once; each actionData element becomes one map of its attributes, in document
        // order, so two elements give two maps.
        List<Map<String, String>> data = new GenActionDataParser(action).doInBackground();
        assertEquals(2, data.size());
        assertEquals("Hello", data.get(0).get("text"));
        assertEquals("2", data.get(1).get("size"));

        // The actionData element is never closed, so the XML is malformed; the parser must return
        // an empty list, not throw, and not null, since isEmpty is called on it.
        action.setActionXml("<action><actionData text=\"unclosed\"></action>");
        assertTrue(new GenActionDataParser(action).doInBackground().isEmpty());

        AveGenAction trigger = new AveGenAction("changeTriggerValue");
        // Only trigger elements count: the note sibling adds no entry, so one trigger yields one
        // map whose attributes include index.
        trigger.setActionXml("<action><trigger typeId=\"local.identifyTriggerWithIndex\" index=\"1\" value=\"true\"/><note/></action>");
        List<Map<String, String>> changes = new LEMultiTriggerGenActionParser(trigger).doInBackground();
        assertEquals(1, changes.size());
        assertEquals("1", changes.get(0).get("index"));
    }

    @Test
    public void quizTypeChoosesItsDescriptionAndPart() {
        LEElementQuizzDescription description = new LEElementQuizzDescription();
        // Setting the type selects the quiz description subclass; the asserts below also show that
        // choices is stored as multiChoice and any unrecognised type falls back to textChoice.
        description.setElementType("checkboxes");
        assertTrue(description.getLEElementQuiz() instanceof LECheckboxDescription);
        description.setElementType("freeText");
        assertTrue(description.getLEElementQuiz() instanceof LEFreeTextDescription);
        description.setElementType("choices");
        assertEquals("multiChoice", description.getElementType());
        description.setElementType("somethingElse");
        assertEquals("textChoice", description.getElementType());

        // The factory returns null rather than throwing for a type it does not know and for a null
        // type, even when null collaborators are passed.
        assertNull(LEElementQuizFactory.getInstance().createLEElementQuiz("somethingElse", null, null));
        assertNull(LEElementQuizFactory.getInstance().createLEElementQuiz(null, null, null));
    }

    @Test
    public void collisionActionsFollowTheContactOfTheirBodies() {
        // The contactEnd action names the bodies as floor then ball, the reverse of the contact
        // action, and the wall action names a body that is never created, so it must stay
        // unfulfilled.
        PhysicsCollisionAction touch = action("ball", "floor", "contact");
        PhysicsCollisionAction leave = action("floor", "ball", "contactEnd");
        PhysicsCollisionAction other = action("ball", "wall", "contact");
        // Gravity of -10 on y pulls the dynamic ball, created at y 2, onto the static floor at y
        // 0; both circles have radius 0.5, so they touch once the centres are 1 apart, after about
        // 1 unit of fall.
        World world = new World(new Vec2(0, -10));
        world.setContactListener(new LEPhysicsLightListener(Arrays.asList(touch, leave, other)));
        Body floor = body(world, "floor", BodyType.STATIC, 0);
        Body ball = body(world, "ball", BodyType.DYNAMIC, 2);

        // At 1/60 s a step, 120 steps cap the wait at two simulated seconds; falling 1 unit under
        // g = 10 takes about sqrt(2 * 1 / 10) = 0.45 s, about 27 steps, and the loop stops as soon
        // as the contact action is fulfilled.
        for (int i = 0; i < 120 && !touch.isFulfiled(); i++) {
            world.step(1 / 60f, 10, 10);
        }
        assertTrue(touch.isFulfiled());
        // Only the first contact has happened, so the contact-end action is still open, and the
        // wall action has no body to match.
        assertFalse(leave.isFulfiled());
        assertFalse(other.isFulfiled());

        // Moving the ball to y 10 and zeroing its speed separates the circles, so the following
        // steps end the contact and must fulfil the contactEnd action.
        ball.setTransform(new Vec2(0, 10), 0);
        ball.setLinearVelocity(new Vec2(0, 0));
        for (int i = 0; i < 5; i++) {
            world.step(1 / 60f, 10, 10);
        }
        assertTrue(leave.isFulfiled());
        assertTrue(floor.getUserData() instanceof PhysicsBody);
    }

    @Test
    public void aGroupValueHoldsWhenALaterGroupHasNone() {
        // releaseInstance before getInstance gives a fresh singleton, so group values stored by
        // other tests cannot leak into this one.
        LEPersistance.releaseInstance();
        LEPersistance persistance = LEPersistance.getInstance();
        persistance.addGroupIDEntry("shown", LEPersistance.HIDDEN_KEY, true);
        // With groups shown then other, the true stored for shown is returned even though the
        // later group other has no entry; with other alone no group holds the key, so the default
        // false comes back.
        assertTrue(persistance.getGroupIDEntry(Arrays.asList("shown", "other"), LEPersistance.HIDDEN_KEY, false));
        assertFalse(persistance.getGroupIDEntry(Arrays.asList("other"), LEPersistance.HIDDEN_KEY, false));
    }

    private static PhysicsCollisionAction action(String bodyA, String bodyB, String type) {
        PhysicsCollisionAction action = new PhysicsCollisionAction();
        action.setNameBodyA(bodyA);
        action.setNameBodyB(bodyB);
        action.setCollisionType(type);
        return action;
    }

    /**
     * Creates a circle of radius 0.5 and density 1 at (0, y), links its PhysicsBody and the JBox2D
     * body in both directions, and adds a fixture, since JBox2D reports contacts between fixtures
     * and a body without one collides with nothing.
     */
    private static Body body(World world, String name, BodyType type, float y) {
        PhysicsBody physicsBody = new PhysicsBody();
        physicsBody.setBodyName(name);
        BodyDef definition = new BodyDef();
        definition.type = type;
        definition.position.set(0, y);
        definition.userData = physicsBody;
        Body body = world.createBody(definition);
        CircleShape shape = new CircleShape();
        shape.m_radius = 0.5f;
        body.createFixture(shape, 1);
        physicsBody.setBody(body);
        return body;
    }
}
