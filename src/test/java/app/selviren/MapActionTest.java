/*
 * Checks that MapAction.create hands back the very WritableMap it was given.
 */
package app.selviren;

import static org.junit.Assert.assertSame;

import app.base.ActionContext;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import org.junit.Test;

public class MapActionTest {
    @Test
    public void createKeepsTheBridgeParamsUnchanged() {
        WritableMap params = Arguments.createMap();
        params.putString("album", "summer");
        // assertSame compares references, so a copy holding the same album entry would fail this
        // test.
        assertSame(params, MapAction.create(new ActionContext(), params).getParams());
    }
}
