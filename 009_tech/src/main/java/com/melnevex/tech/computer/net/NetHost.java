package com.melnevex.tech.computer.net;

import java.util.List;

import net.minecraft.core.Direction;

import org.jspecify.annotations.Nullable;

public interface NetHost {

    /** The network interfaces reachable through {@code face}, or every face when it is null. */
    List<Nic> nics(@Nullable Direction face);
}
