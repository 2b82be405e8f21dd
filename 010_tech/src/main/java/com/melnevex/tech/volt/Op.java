package com.melnevex.tech.volt;

/** Bytecode opcodes. Each instruction is an opcode int followed by its int operands, if any. */
final class Op {
    private Op() {
    }

    /**
     * ISA shares the value 1 with NULL but is a separate constant.
     */
    static final int ISA = 1;

    static final int CONST = 0;       // push constants[a]
    static final int NULL = 1;
    static final int TRUE = 2;
    static final int FALSE = 3;
    static final int POP = 4;
    static final int DUP = 5;

    static final int NEW_LOCAL = 6;   // a=slot  pop -> define local in slot
    static final int GET_LOCAL = 7;   // a=slot
    static final int SET_LOCAL = 8;   // a=slot  peek -> store
    static final int GET_UPVAL = 9;   // a=upvalue index (cell in the current closure)
    static final int SET_UPVAL = 10;  // a=upvalue index (stores into the cell)
    static final int GET_GLOBAL = 11; // a=constant name
    static final int SET_GLOBAL = 12; // a=constant name
    static final int DEF_GLOBAL = 13; // a=constant name
    static final int GET_INDEX = 14;  // pop idx, obj
    /**
     * Leaves the stored value on the stack, so an assignment can be used as an expression.
     */
    static final int SET_INDEX = 15;  // pop val, idx, obj -> push val
    static final int GET_FIELD = 16;  // a=constant name
    static final int SET_FIELD = 17;  // a=constant name  pop val, obj -> push val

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

    /**
     * Jump targets are absolute positions in the code array, not offsets.
     */
    static final int JUMP = 31;         // a=absolute target
    static final int JUMP_IF_FALSE = 32; // a=target; pops condition
    /**
     * AND and OR peek rather than pop, so the deciding operand stays as the expression's result
     * when the jump is taken.
     */
    static final int AND = 33;          // a=target; peek; if falsy jump (short-circuit)
    static final int OR = 34;           // a=target; peek; if truthy jump

    static final int CALL = 35;         // a=argc; callee under args
    /**
     * The method name is a constant index; argc arguments sit above the receiver.
     */
    static final int INVOKE = 36;       // a=nameConst, b=argc; receiver under args
    static final int RETURN = 37;

    static final int LIST = 38;         // a=n
    /**
     * Takes 2*n stack values, with each key directly below its value.
     */
    static final int MAP = 39;          // a=n (pairs on stack: k,v,k,v,...)
    static final int CLOSURE = 40;      // a=proto index  — capture upvalues

    static final int ITER = 41;         // pop iterable -> push iterator
    /**
     * Leaves the iterator in place for the next step.
     */
    static final int NEXT = 42;         // a=jumpTarget  peek iterator -> [value, more]

    /**
     * The handler address is absolute; END_TRY leaves the protected region.
     */
    static final int TRY = 43;          // a=jumpTarget (handler)
    static final int END_TRY = 44;


    static final int THROW = 45;


    static final int DUP2 = 46;
}
