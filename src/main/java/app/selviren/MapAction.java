/*
 * Pairs the ActionContext handed to BaseAction with a React Native ReadableMap of parameters,
 * built through the create factory and read back unchanged by getParams.
 */
package app.selviren;

import app.base.ActionContext;
import app.base.BaseAction;

import com.facebook.react.bridge.ReadableMap;

public class MapAction extends BaseAction {
    private final ReadableMap params;

    protected MapAction(ActionContext reactContext, ReadableMap params) {
        super(reactContext);
        this.params = params;
    }

    public static MapAction create(ActionContext reactContext, ReadableMap params) {
        return new MapAction(reactContext, params);
    }

    public ReadableMap getParams() {
        return this.params;
    }
}
