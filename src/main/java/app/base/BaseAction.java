/*
 * Subclasses pass the ActionContext to this constructor and then read it through the protected
 * final field.
 */
package app.base;

/**
 * Base of the bridge actions: each one is created for an ActionContext and keeps it.
 */
public abstract class BaseAction {
    protected final ActionContext context;

    protected BaseAction(ActionContext context) {
        this.context = context;
    }
}
