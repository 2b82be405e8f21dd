package com.melnevex.tech.computer.rack;

import com.melnevex.tech.computer.ComputerHost;
import com.melnevex.tech.computer.DesktopViewers;

/** Something the console can show and operate from across the wire. */
public interface ConsoleTarget extends ComputerHost {

    /** The machine's display name, for the browser. */
    String name();

    /** Who is watching THIS machine through a screen. */
    DesktopViewers viewers();
}
