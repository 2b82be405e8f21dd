package com.melnevex.tech.logistics;

import java.util.List;

/** What a controller offers a pipe network — items or fluids. */
public interface PipeController {
    /** Everything this controller has to offer to pipes. */
    List<ItemControllerBlockEntity.Endpoint> endpoints();

    /** Display name of a key (item or fluid). */
    String label(String key);

    /** The routes currently shown through this controller. */
    List<ItemControllerMenu.ShownRoute> shownRoutes();
}
