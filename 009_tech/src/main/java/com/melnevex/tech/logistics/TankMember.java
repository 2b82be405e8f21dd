package com.melnevex.tech.logistics;

/** What a tank grid member exposes to its group. */
public interface TankMember {
    /** Milliwatts taken from this member's supply this tick. */
    long takeSupply();

    /** Lamp state mirrored from the group's verdict. */
    void showOnline(boolean online);

    /** This member's capacity. */
    int capacity();

    /** Amount this member currently holds. */
    int used();
}
