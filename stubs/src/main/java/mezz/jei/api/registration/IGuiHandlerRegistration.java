// Stand-in for JEI's mezz.jei.api.registration.IGuiHandlerRegistration: only what this project calls.
package mezz.jei.api.registration;

public class IGuiHandlerRegistration {
    /** Handlers by the screen class they were registered for. */
    private final java.util.Map<Class<?>, mezz.jei.api.gui.handlers.IGuiContainerHandler<?>> handlers = new java.util.LinkedHashMap<>();

    public <T> void addGuiContainerHandler(Class<? extends T> guiClass, mezz.jei.api.gui.handlers.IGuiContainerHandler<T> guiContainerHandler) {
        handlers.put(guiClass, guiContainerHandler);
    }

    public <T> void addGenericGuiContainerHandler(Class<?> guiClass, mezz.jei.api.gui.handlers.IGuiContainerHandler<T> guiContainerHandler) {
        handlers.put(guiClass, guiContainerHandler);
    }
}
