/*
 * Opcode numbers for the Volt VM, as plain int constants from 0 to 46. Each value is distinct and
 * they are grouped by purpose: constants and stack handling, locals, upvalues and globals, index
 * and field access, arithmetic and comparison, jumps and short-circuit logic, calls and returns,
 * list and map building, closures, iteration, and try/throw. Proto.code stores these ints, with a
 * source line for each entry.
 */
package com.melnevex.tech.volt;

/**
 * The opcode set of the Volt VM.
 */
final class Op {
    /**
     * Only holds constants; it is never instantiated.
     */
    private Op() {}

    static final int CONST = 0;
    static final int NULL = 1;
    static final int TRUE = 2;
    static final int FALSE = 3;
    static final int POP = 4;
    static final int DUP = 5;
    static final int NEW_LOCAL = 6;
    static final int GET_LOCAL = 7;
    static final int SET_LOCAL = 8;
    static final int GET_UPVAL = 9;
    static final int SET_UPVAL = 10;
    static final int GET_GLOBAL = 11;
    static final int SET_GLOBAL = 12;
    static final int DEF_GLOBAL = 13;
    static final int GET_INDEX = 14;
    static final int SET_INDEX = 15;
    static final int GET_FIELD = 16;
    static final int SET_FIELD = 17;
    static final int ADD = 18;
    static final int SUB = 19;
    static final int MUL = 20;
    static final int DIV = 21;
    static final int MOD = 22;
    static final int NEG = 23;
    static final int NOT = 24;
    static final int EQ = 25;
    static final int NE = 26;
    static final int LT = 27;
    static final int LE = 28;
    static final int GT = 29;
    static final int GE = 30;
    static final int JUMP = 31;
    static final int JUMP_IF_FALSE = 32;
    static final int AND = 33;
    static final int OR = 34;
    static final int CALL = 35;
    static final int INVOKE = 36;
    static final int RETURN = 37;
    static final int LIST = 38;
    static final int MAP = 39;
    static final int CLOSURE = 40;
    static final int ITER = 41;
    static final int NEXT = 42;
    static final int TRY = 43;
    static final int END_TRY = 44;
    static final int THROW = 45;
    static final int DUP2 = 46;
}
