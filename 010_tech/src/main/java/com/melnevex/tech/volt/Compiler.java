/*
 * Turns a parsed Volt program into Proto objects. compile parses the source and walks the
 * statements with stmt and expr, and finish freezes the growing code, line and constant lists into
 * a Proto. Each function literal gets its own child Compiler linked through parent, and a captured
 * outer name becomes one upvalue entry at every level it passes through. Scope depth, next free
 * slot and peak slot count change together through begin, declare and end. Loop and try
 * bookkeeping lets break and continue close open handlers and have their jump targets patched once
 * known.
 */
package com.melnevex.tech.volt;

import com.melnevex.tech.volt.Ast.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Compiles a Volt syntax tree into bytecode {@link Proto}s. Locals and upvalues are
 * resolved lexically here; any other name becomes a global.
 */
final class Compiler {

    /**
     * Compiler of the enclosing function; null only for the root, which is the only one that can
     * write REPL globals.
     */
    private final Compiler parent;
    private final String name;
    private final String chunk;
    /**
     * True only for the root of a REPL line; child compilers are always created with false.
     */
    private final boolean repl;

    /**
     * Flat instruction stream, each opcode followed by its operands, one int each; lines holds the
     * source line of every entry in step, so both lists always have the same size.
     */
    private final List<Integer> code = new ArrayList<>();
    private final List<Integer> lines = new ArrayList<>();
    private final List<Object> constants = new ArrayList<>();
    /**
     * Maps a constant back to its index so repeated literals share one entry; Protos get a fresh
     * key and are never shared.
     */
    private final Map<Object, Integer> constantIndex = new HashMap<>();

    /**
     * depth is the scope level the name was declared at; slot is its index in the frame.
     */
    private record Local(String name, int depth, int slot) {}
    private final List<Local> locals = new ArrayList<>();
    private final List<Upval> upvalues = new ArrayList<>();

    /**
     * fromLocal tells whether index is a slot in the parent's frame or an entry in the parent's
     * own upvalue list.
     */
    private record Upval(boolean fromLocal, int index, String name) {}

    private int depth;
    /**
     * nextSlot is the first free frame slot; maxSlots is the highest it ever reached and becomes
     * the frame size in finish.
     */
    private int nextSlot;
    private int maxSlots;

    /**
     * Number of try bodies open at this point in the function; each Loop snapshots it so jumpOut
     * knows how many handlers to close.
     */
    private int tryDepth;
    private static final class Loop {
        final List<Integer> breaks = new ArrayList<>();
        final List<Integer> continues = new ArrayList<>();
        final int tryDepth;       // handlers open at the loop's start
        final int extraStack;     // operand-stack slots the loop itself holds (0 or iterator)
        int continueTarget = -1;  // known for while and for-in loops; forward-patched for ranges
        Loop(int tryDepth, int extraStack) { this.tryDepth = tryDepth; this.extraStack = extraStack; }
    }
    /**
     * Enclosing loops, innermost last.
     */
    private final List<Loop> loops = new ArrayList<>();
    /**
     * Source line stamped onto every emitted entry.
     */
    private int line = 1;

    private Compiler(Compiler parent, String name, String chunk, boolean repl) {
        this.parent = parent;
        this.name = name;
        this.chunk = chunk;
        this.repl = repl;
    }

    /** Compiles a whole script into its root prototype. */
    static Proto compile(String source, String chunk, boolean repl) {
        Proto root = compileTree(source, chunk, repl);
        Unit.of(root, source, chunk, repl);
        return root;
    }

    private static Proto compileTree(String source, String chunk, boolean repl) {
        List<Stmt> program;
        // Parse errors get the chunk name but keep the line the parser reported.
        try { program = Parser.parse(source); }
        catch (VoltException e) { throw e.at(chunk, e.line()); }
        Compiler c = new Compiler(null, "main", chunk, repl);
        try {
        if (repl) {
            for (int i = 0; i < program.size(); i++) {
                Stmt s = program.get(i);
                // A trailing bare expression is the line's value: keep it
                // on the stack so the REPL can show it.
                if (i == program.size() - 1 && s instanceof ExprStmt e) {
                    c.line = e.line();
                    c.expr(e.expr());
                    // Emits the same opcode a return statement uses after its value, so the
                    // expression becomes the line's result; returning here skips the null pushed
                    // below.
                    c.emit(37);
                    return c.finish(0);
                }
                c.stmt(s);
            }
            // A line without a trailing expression yields null, pushed with the Null literal's
            // opcode.
            c.emit(1);
            c.emit(37);
        } else {
            // A module's top-level locals become its result map. Names
            // starting with `_` and the hidden `(...)` ones stay unexported.
            for (Stmt s : program) c.stmt(s);
            // Each exported local pushes its name constant and then its slot value, so the stack
            // holds key/value pairs in declaration order and is built into a map the same way map
            // literals are; e.g. locals a, _b and c export a and c with a count of 2.
            int exported = 0;
            for (Local local : c.locals) {
                if (local.depth() == 0 && !local.name().startsWith("_")
                        && !local.name().startsWith("(")) {
                    c.emitConst(local.name());
                    c.emit(7, local.slot());
                    exported++;
                }
            }
            c.emit(39, exported);
            c.emit(37);
        }
        } catch (VoltException e) { throw e.at(chunk, c.line); }
        return c.finish(0);
    }

    /**
     * Upvalue names are dropped here; only fromLocal and index reach the Proto.
     */
    private Proto finish(int arity) {
        int[] codeArray = new int[code.size()];
        int[] lineArray = new int[lines.size()];
        for (int i = 0; i < codeArray.length; i++) { codeArray[i] = code.get(i); lineArray[i] = lines.get(i); }
        boolean[] fromLocal = new boolean[upvalues.size()];
        int[] index = new int[upvalues.size()];
        for (int i = 0; i < upvalues.size(); i++) { fromLocal[i] = upvalues.get(i).fromLocal(); index[i] = upvalues.get(i).index(); }
        return new Proto(name, chunk, arity, Math.max(maxSlots, arity),
                codeArray, lineArray, constants.toArray(), fromLocal, index);
    }

    // ── byte emission ──

    private int emit(int op, int... operands) {
        // Returns the offset of the opcode itself; every operand is given the same line so lines
        // stays parallel to code.
        int at = code.size();
        code.add(op); lines.add(line);
        for (int operand : operands) { code.add(operand); lines.add(line); }
        return at;
    }

    private int constant(Object value) {
        // Functions are identity-equal, so each literal becomes its own constant.
        Object key = (value instanceof Proto) ? new Object() : value;
        Integer existing = constantIndex.get(key);
        if (existing != null) return existing;
        constants.add(value);
        constantIndex.put(key, constants.size() - 1);
        return constants.size() - 1;
    }

    private void emitConst(Object value) { emit(0, constant(value)); }

    /** Emits a jump with a placeholder operand; returns the operand's index. */
    private int emitJump(int op) {
        // Returns the operand's position, not the opcode's, so patch and closeLoop can overwrite
        // the -1 placeholder directly.
        emit(op, -1);
        return code.size() - 1;
    }

    /** Points an earlier {@link #emitJump} at the current position. */
    private void patch(int operandAt) { code.set(operandAt, code.size()); }

    private int here() { return code.size(); }

    // ── scopes and binding resolution ──

    private void begin() { depth++; }

    /**
     * Pops each local deeper than the new depth and resumes numbering after the last one left, so
     * sibling blocks reuse slots: x in slot 0, then y and z in a block at 1 and 2, and the next
     * local after the block gets slot 1 again.
     */
    private void end() {
        depth--;
        while (!locals.isEmpty() && locals.getLast().depth() > depth) locals.removeLast();
        nextSlot = locals.isEmpty() ? 0 : locals.getLast().slot() + 1;
    }

    /** Reserves a frame slot for a new local. */
    private int declare(String localName) {
        // No duplicate check: a second declaration of a name shadows the first because
        // resolveLocal searches from the newest local.
        int slot = nextSlot++;
        maxSlots = Math.max(maxSlots, nextSlot);
        locals.add(new Local(localName, depth, slot));
        return slot;
    }

    /**
     * Only a REPL's top-level code at depth 0 stores let and fn names as globals; everywhere else
     * they are locals.
     */
    private boolean topLevelGlobal() { return repl && parent == null && depth == 0; }

    private int resolveLocal(String n) {
        for (int i = locals.size() - 1; i >= 0; i--) if (locals.get(i).name().equals(n)) return locals.get(i).slot();
        return -1;
    }

    /**
     * A name found as a local of the parent is captured from that slot; one found further out is
     * captured through the parent's own upvalue, which the recursive call adds to the parent
     * first. With f > g > h and h using a local of f, g captures f's slot and h captures g's
     * upvalue index.
     */
    private int resolveUpvalue(String n) {
        if (parent == null) return -1;
        int local = parent.resolveLocal(n);
        if (local >= 0) return addUpvalue(true, local, n);
        int up = parent.resolveUpvalue(n);
        if (up >= 0) return addUpvalue(false, up, n);
        return -1;
    }

    /**
     * Deduplicates by source, not by name, so one outer variable used many times gets a single
     * upvalue index.
     */
    private int addUpvalue(boolean fromLocal, int index, String n) {
        for (int i = 0; i < upvalues.size(); i++) {
            Upval u = upvalues.get(i);
            if (u.fromLocal() == fromLocal && u.index() == index) return i;
        }
        upvalues.add(new Upval(fromLocal, index, n));
        return upvalues.size() - 1;
    }

    // ── statements ──

    private void block(List<Stmt> body) {
        begin();
        for (Stmt s : body) stmt(s);
        end();
    }

    private void stmt(Stmt s) {
        // Every statement resets line, so the code it emits is attributed to it.
        line = s.line();
        switch (s) {
            case Let let -> {
                expr(let.init());
                // The initializer is compiled before the name is declared, so in let x = x the
                // right side still sees the outer x or a global.
                if (topLevelGlobal()) emit(13, constant(let.name()));
                else emit(6, declare(let.name()));
            }
            case FnDecl decl -> {
                if (topLevelGlobal()) {
                    function(decl.fn());
                    emit(13, constant(decl.name()));
                } else {
                    // Define the name first (null) so the body can capture it
                    // for recursion, then fill the slot with the closure.
                    emit(1);
                    int slot = declare(decl.name());
                    emit(6, slot);
                    function(decl.fn());
                    emit(8, slot);
                }
            }
            case Assign a -> assign(a);
            // The value is dropped, the same opcode jumpOut uses to drop stack entries, which
            // keeps the operand stack balanced.
            case ExprStmt e -> { expr(e.expr()); emit(4); }
            case If i -> {
                expr(i.cond());
                // The jump's operand is patched once the then-block is emitted; with an else, the
                // then-block ends with a jump over it.
                int toElse = emitJump(32);
                block(i.then());
                if (i.otherwise() == null) {
                    patch(toElse);
                } else {
                    int toEnd = emitJump(31);
                    patch(toElse);
                    block(i.otherwise());
                    patch(toEnd);
                }
            }
            case While w -> {
                // The condition is re-evaluated at top on each pass, so continue's target is known
                // before the body is compiled.
                int top = here();
                expr(w.cond());
                int exit = emitJump(32);
                Loop loop = new Loop(tryDepth, 0);
                loop.continueTarget = top;
                loops.add(loop);
                block(w.body());
                loops.removeLast();
                emit(31, top);
                patch(exit);
                closeLoop(loop, top);
            }
            case ForIn f -> {
                expr(f.iterable());
                // The loop keeps one value on the operand stack for its whole run, hence
                // extraStack 1 so break can drop it.
                emit(41);
                int top = here();
                boolean pair = f.first() != null;
                // The extra operand written next belongs to this same instruction, so it is
                // appended directly after the placeholder.
                int exit = emitJump(42);
                // Extra operand: how many values each step binds.
                code.add(pair ? 2 : 1); lines.add(line);
                Loop loop = new Loop(tryDepth, 1);
                loop.continueTarget = top;
                loops.add(loop);
                begin();
                // The value slot is declared and stored first, so it takes the value from the top
                // of the stack, with the key stored after it.
                int valueSlot = declare(f.second());
                if (pair) {
                    int keySlot = declare(f.first());
                    emit(6, valueSlot);
                    emit(6, keySlot);
                } else {
                    emit(6, valueSlot);
                }
                // The body shares the loop variables' scope instead of opening another block.
                for (Stmt b : f.body()) stmt(b);
                end();
                loops.removeLast();
                emit(31, top);
                patch(exit);
                closeLoop(loop, top);
            }
            // Start and end are each evaluated once, before the first pass, and kept in hidden
            // locals.
            case ForRange r -> {
                begin();
                // The loop variable is a per-iteration copy of a hidden counter.
                expr(r.start());
                int counter = declare("(i)");
                emit(6, counter);
                expr(r.end());
                int limit = declare("(end)");
                emit(6, limit);
                int top = here();
                emit(7, counter);
                emit(7, limit);
                // This is the opcode for "<", so the end is exclusive: start 0 and end 3 run the
                // body with 0, 1 and 2.
                emit(27);
                int exit = emitJump(32);
                Loop loop = new Loop(tryDepth, 0);
                loops.add(loop);
                begin();
                emit(7, counter);
                // The body gets a copy of the counter, so assigning the loop variable does not
                // change how many passes run.
                emit(6, declare(r.name()));
                for (Stmt b : r.body()) stmt(b);
                end();
                loops.removeLast();
                int step = here();  // continue lands here, before the increment
                emit(7, counter);
                emitConst(1.0);
                // Adds the constant 1.0 with the "+" opcode and writes the result back to the
                // hidden counter.
                emit(18);
                emit(8, counter);
                emit(31, top);
                patch(exit);
                // A range loop never sets continueTarget, so every continue was queued as pending
                // and is patched here to the increment step.
                closeLoop(loop, step);
                // The outer scope frees the counter and limit slots.
                end();
            }
            case Return r -> {
                // A bare return yields null.
                if (r.value() == null) emit(1);
                else expr(r.value());
                emit(37);
            }
            case Break b -> jumpOut(true);
            case Continue c -> jumpOut(false);
            case Block b -> block(b.body());
            case Try t -> {
                // The placeholder is patched to the handler code below; the raised tryDepth makes
                // break and continue inside the body close this handler.
                int handler = emitJump(43);
                tryDepth++;
                block(t.body());
                tryDepth--;
                // Normal completion closes the handler, the opcode jumpOut emits per open try,
                // then jumps over the handler code.
                emit(44);
                int toEnd = emitJump(31);
                patch(handler);
                begin();
                // The handler stores the value on the stack into the catch name, or drops it when
                // no name is given.
                if (t.name() != null) emit(6, declare(t.name()));
                else emit(4);
                for (Stmt b : t.handler()) stmt(b);
                end();
                patch(toEnd);
            }
            case Throw t -> { expr(t.value()); emit(45); }
        }
    }

    /** Patches pending breaks to the loop end and continues to {@code continueTarget}. */
    private void closeLoop(Loop loop, int continueTarget) {
        // Runs after the loop's exit placeholder is patched, so breaks land at the same position
        // as a normal exit.
        for (int at : loop.breaks) code.set(at, here());
        for (int at : loop.continues) code.set(at, continueTarget);
    }

    /**
     * break/continue jump to the innermost loop, closing the try blocks
     * opened inside it first.
     */
    private void jumpOut(boolean isBreak) {
        if (loops.isEmpty())
            throw new VoltException((isBreak ? "break" : "continue") + " is only allowed inside a loop", line);
        Loop loop = loops.getLast();
        // One close per try opened since the loop started: a break inside two nested tries within
        // the loop emits two.
        for (int i = loop.tryDepth; i < tryDepth; i++) emit(44);
        if (isBreak) {
            // Drop what the loop itself keeps on the operand stack.
            for (int i = 0; i < loop.extraStack; i++) emit(4);
            loop.breaks.add(emitJump(31));
        } else if (loop.continueTarget >= 0) {
            emit(31, loop.continueTarget);
        } else {
            loop.continues.add(emitJump(31));  // pending: target unknown yet
        }
    }

    private void assign(Assign a) {
        String op = a.op();
        switch (a.target()) {
            case Name n -> {
                // A compound assignment such as x += 1 loads x, evaluates the value, applies the
                // operator, then stores through the same resolution order load uses.
                if (!op.equals("=")) { load(n.name()); expr(a.value()); arithmetic(op); }
                else expr(a.value());
                store(n.name());
            }
            case Index ix -> {
                expr(ix.target());
                expr(ix.index());
                if (!op.equals("=")) {
                    // Compound ops duplicate the container and key on the stack
                    // rather than re-evaluating expressions that may have side effects.
                    emit(46);
                    // After the duplication the read consumes one container and key pair, leaving
                    // the other pair under the new value for the store.
                    emit(14);
                    expr(a.value());
                    arithmetic(op);
                } else {
                    expr(a.value());
                }
                emit(15);
            }
            case Field f -> {
                expr(f.target());
                if (!op.equals("=")) {
                    // Only the container needs duplicating, because the key is the constant field
                    // name.
                    emit(5);
                    emit(16, constant(f.name()));
                    expr(a.value());
                    arithmetic(op);
                } else {
                    expr(a.value());
                }
                emit(17, constant(f.name()));
            }
            // Any other target, such as a call result, is rejected.
            default -> throw new VoltException("cannot assign to that", line);
        }
    }

    /**
     * Resolution order is local, then upvalue, then global by name constant.
     */
    private void load(String n) {
        int slot = resolveLocal(n);
        if (slot >= 0) { emit(7, slot); return; }
        int up = resolveUpvalue(n);
        if (up >= 0) { emit(9, up); return; }
        emit(11, constant(n));
    }

    /**
     * An unknown name is stored as a global rather than rejected.
     */
    private void store(String n) {
        int slot = resolveLocal(n);
        if (slot >= 0) { emit(8, slot); return; }
        int up = resolveUpvalue(n);
        if (up >= 0) { emit(10, up); return; }
        emit(12, constant(n));
    }

    /**
     * Maps operator text to its opcode; text not listed here is a compile error.
     */
    private void arithmetic(String op) {
        int i = switch (op) {
            case "+" -> 18; case "-" -> 19; case "*" -> 20;
            case "/" -> 21; case "%" -> 22;
            case "==" -> 25; case "!=" -> 26;
            case "<" -> 27; case "<=" -> 28;
            case ">" -> 29; case ">=" -> 30;
            default -> throw new VoltException("unknown operator " + op, line);
        };
        emit(i);
    }

    // ── expressions ──

    private void expr(Expr e) {
        // Saving and restoring line lets each part of a multi-line expression carry its own line
        // while the enclosing statement gets its line back afterwards.
        int saved = line;
        line = e.line();
        switch (e) {
            case Num n -> emitConst(n.value());
            case Str s -> emitConst(s.value());
            case Bool b -> emit(b.value() ? 2 : 3);
            case Null n -> emit(1);
            case Name n -> load(n.name());
            case ListLit l -> {
                if (l.items().size() > 16384)
                    throw new VoltException("list literal is too long", line);
                for (Expr item : l.items()) expr(item);
                emit(38, l.items().size());
            }
            case MapLit m -> {
                for (int i = 0; i < m.keys().size(); i++) {
                    expr(m.keys().get(i));
                    expr(m.values().get(i));
                }
                emit(39, m.keys().size());
            }
            case Unary u -> { expr(u.operand()); emit(u.op().equals("-") ? 23 : 24); }
            // After the operands, line is reset to the operator's own line, so a fault in the
            // operation itself reports that line.
            case Binary b -> { expr(b.left()); expr(b.right()); line = b.line(); arithmetic(b.op()); }
            case Logical l -> {
                expr(l.left());
                // Short-circuit: the unconsumed truth value is the result.
                int skip = emitJump(l.and() ? 33 : 34);
                expr(l.right());
                patch(skip);
            }
            case Call c -> {
                expr(c.callee());
                for (Expr a : c.args()) expr(a);
                line = c.line();
                // The callee is pushed first, then the arguments left to right; the operand is the
                // argument count.
                emit(35, c.args().size());
            }
            case Method m -> {
                expr(m.receiver());
                for (Expr a : m.args()) expr(a);
                line = m.line();
                // Two operands: the method name's constant index and the argument count.
                emit(36, constant(m.name()), m.args().size());
            }
            case Index ix -> { expr(ix.target()); expr(ix.index()); line = ix.line(); emit(14); }
            case Field f -> { expr(f.target()); line = f.line(); emit(16, constant(f.name())); }
            case FnExpr f -> function(f);
        }
        line = saved;
    }

    /** Compiles a closure body and emits the closure instruction in this scope. */
    private void function(FnExpr fn) {
        String fnName = fn.name() == null ? "anonymous" : fn.name();
        Compiler inner = new Compiler(this, fnName, chunk, false);
        inner.line = fn.line();
        // Parameters take slots 0 to n-1 in order, matching the arity given to finish.
        inner.depth = 1;
        for (String param : fn.params()) {
            // The check only sees parameters already declared, which catches any name listed
            // twice.
            if (inner.resolveLocal(param) >= 0)
                throw new VoltException("parameter '" + param + "' is listed twice", fn.line());
            inner.declare(param);
        }
        for (Stmt s : fn.body()) inner.stmt(s);
        // A body that falls off its end returns null.
        inner.emit(1);
        inner.emit(37);
        Proto proto = inner.finish(fn.params().size());
        // The finished Proto becomes a constant of this function, and the closure is created here,
        // where its upvalue indexes refer to this compiler's slots and upvalues.
        emit(40, constant(proto));
    }
}
