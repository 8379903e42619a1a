package app.base;

/**
 * The context an action is created in and runs against.
 */
public class ActionContext {
}
