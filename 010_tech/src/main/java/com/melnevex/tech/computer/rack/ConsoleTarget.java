package com.melnevex.tech.computer.rack;

import com.melnevex.tech.computer.ComputerHost;
import com.melnevex.tech.computer.host.ViewerGate;

/** Something a {@link ConsoleBlockEntity} can show: a chassis in a rack, or a
 *  router on a network. Both are a kernel and a screen, which is all a console
 *  needs to know. */
public interface ConsoleTarget extends ComputerHost {
    /** The name it lists itself by. */
    String name();

    /** Who the console reports this one's watchers to. */
    ViewerGate viewers();
}
