package com.melnevex.tech.volt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Single-pass AST to bytecode compiler. One instance per function body: top-level main and each fn
 * literal/declaration are separate prototypes, each with its own slot layout.
 *
 * Locals are compiler-tracked slots; blocks do not start new frames, so the function-level slot
 * count suffices. Assignment compiles directly to slot ops for locals.
 */
final class Compiler {
	private final Compiler parent;
	private final String name;
	private final String chunk;
	private final boolean repl;

	/** A local: in scope from its declaration to the end of the enclosing scope block. */
	private record Local(String name, int depth, int slot) {
	}

	/**
	 * A captured non-local: a local of the enclosing function, or an upvalue of the
	 * enclosing closure that a deeper nested function then captures in turn.
	 */
	private record Upval(boolean fromLocal, int index, String name) {
	}

	/**
	 * Break/continue patch points. tryDepth/extraStack record the unwind the body starts
	 * from, so a jump out pops handlers and discards iterator slots down to the loop.
	 */
	private static final class Loop {
		final List<Integer> breaks = new ArrayList<>();
		final List<Integer> continues = new ArrayList<>();
		final int tryDepth;
		final int extraStack; // slots a jump to the break target must discard
		int continueTarget = -1; // known up front for while and for-in loops, not for range loops

		Loop(int tryDepth, int extraStack) {
			this.tryDepth = tryDepth;
			this.extraStack = extraStack;
		}
	}

	/**
	 * code and lines grow together, one line entry per code word, so an error at any offset maps
	 * to a source line.
	 */
	private final List<Integer> code = new ArrayList<>();
	private final List<Integer> lines = new ArrayList<>();
	private final List<Object> constants = new ArrayList<>();
	/**
	 * Deduplicates constants by equality, so a repeated number or string reuses one pool entry.
	 */
	private final Map<Object, Integer> constantIndex = new HashMap<>();
	private final List<Local> locals = new ArrayList<>();
	private final List<Upval> upvalues = new ArrayList<>();
	private final List<Loop> loops = new ArrayList<>();
	private int depth; // current scope depth (0 = function body)
	private int nextSlot; // next free slot
	/**
	 * Peak of nextSlot, since slots are reused once a scope ends; finish takes this as the frame
	 * size.
	 */
	private int maxSlots; // highest number of slots in use at once

	private int tryDepth; // active try handlers in this frame
	private int line = 1;

	private Compiler(Compiler parent, String name, String chunk, boolean repl) {
		this.parent = parent;
		this.name = name;
		this.chunk = chunk;
		this.repl = repl;
	}

	/**
	 * The full pipeline: source, to AST, to the script's main prototype.
	 */
	static Proto compile(String source, String chunk, boolean repl) {
		List<Ast.Stmt> program;
		try {
			program = Parser.parse(source);
		} catch (VoltException e) {
			throw e.at(chunk, e.line());
		}
		Compiler c = new Compiler(null, "main", chunk, repl);
		try {
			if (repl) {
				// In the REPL a trailing expression statement's value is returned, and
				// top-level declarations become globals.
				for (int i = 0; i < program.size(); i++) {
					Ast.Stmt s = program.get(i);
					// Only the final statement, and only an expression statement, is compiled as
					// the REPL result instead of being popped.
					if (i == program.size() - 1 && s instanceof Ast.ExprStmt e) {
						c.line = e.line();
						c.expr(e.expr());
						c.emit(37); // return
						return c.finish(0);
					}
					c.stmt(s);
				}
				c.emit(1); // null
				c.emit(37); // return
			} else {
				for (Ast.Stmt s : program) {
					c.stmt(s);
				}
				// a script returns a map of its public top-level locals
				int exported = 0;
				for (Local local : c.locals) {
					// Only depth-0 locals are exported; names starting with "_" are private, and
					// those starting with "(" are hidden compiler slots such as the range counter.
					if (local.depth() == 0 && !local.name().startsWith("_") && !local.name().startsWith("(")) {
						c.emitConst(local.name());
						c.emit(7, local.slot()); // load local
						exported++;
					}
				}
				// Pushes name/value pairs, so the operand counts pairs: with two exported locals,
				// four values are on the stack and the operand is 2.
				c.emit(39, exported); // build map
				c.emit(37); // return
			}
		} catch (VoltException e) {
			// Rethrown with the line of the statement or expression being compiled when the error
			// was raised.
			throw e.at(chunk, c.line);
		}
		return c.finish(0);
	}

	private Proto finish(int params) {
		int[] codeArray = new int[code.size()];
		int[] lineArray = new int[lines.size()];
		for (int i = 0; i < codeArray.length; i++) {
			codeArray[i] = code.get(i);
			lineArray[i] = lines.get(i);
		}
		boolean[] fromLocal = new boolean[upvalues.size()];
		int[] index = new int[upvalues.size()];
		for (int i = 0; i < upvalues.size(); i++) {
			fromLocal[i] = upvalues.get(i).fromLocal();
			index[i] = upvalues.get(i).index();
		}
		// A frame has at least as many slots as parameters, even when the body declares no locals.
		return new Proto(name, chunk, params, Math.max(maxSlots, params), codeArray, lineArray, constants.toArray(),
				fromLocal, index);
	}

	// --- emission -----------------------------------------------------------

	private int emit(int op, int... operands) {
		int at = code.size();
		code.add(op);
		lines.add(line);
		for (int operand : operands) {
			code.add(operand);
			lines.add(line);
		}
		return at;
	}

	private int constant(Object value) {
		// Each prototype gets a fresh key, so two function literals never share a constant entry
		// even if they compare equal.
		Object key = value instanceof Proto ? new Object() : value;
		Integer existing = constantIndex.get(key);
		if (existing != null) {
			return existing;
		}
		constants.add(value);
		constantIndex.put(key, constants.size() - 1);
		return constants.size() - 1;
	}

	private void emitConst(Object value) {
		emit(0, constant(value)); // push constant
	}

	/**
	 * Emit a jump with a placeholder target; returns the operand offset to patch later.
	 */
	private int emitJump(int op) {
		// The -1 operand stays in the code until patched; an unpatched jump points nowhere valid.
		emit(op, -1);
		// The operand's offset, one past the opcode, is what patch and closeLoop overwrite.
		return code.size() - 1;
	}

	private void patch(int operandAt) {
		code.set(operandAt, code.size());
	}

	private int here() {
		return code.size();
	}

	// --- scopes and slots ---------------------------------------------------

	private void begin() {
		depth++;
	}

	private void end() {
		depth--;
		while (!locals.isEmpty() && locals.getLast().depth() > depth) {
			locals.removeLast();
		}
		// Freed slots are reused: the next slot follows the innermost live local, or is 0 when
		// none are left.
		nextSlot = locals.isEmpty() ? 0 : locals.getLast().slot() + 1;
	}

	private int declare(String localName) {
		int slot = nextSlot++;
		maxSlots = Math.max(maxSlots, nextSlot);
		locals.add(new Local(localName, depth, slot));
		return slot;
	}

	/**
	 * At the very top level of the REPL, "let" and "fn" declare a global instead of a slot.
	 */
	private boolean topLevelGlobal() {
		return repl && parent == null && depth == 0;
	}

	private int resolveLocal(String n) {
		// Searched from the end, so an inner declaration shadows an outer one with the same name.
		for (int i = locals.size() - 1; i >= 0; i--) {
			if (locals.get(i).name().equals(n)) {
				return locals.get(i).slot();
			}
		}
		return -1;
	}

	/**
	 * Capture n from an enclosing function, or -1. A direct parent local is captured in
	 * place; anything further out is threaded through each intermediate closure's upvalue list.
	 */
	private int resolveUpvalue(String n) {
		if (parent == null) {
			return -1;
		}
		int local = parent.resolveLocal(n);
		if (local >= 0) {
			// Index is the parent's slot number; when fromLocal is false it is instead an index
			// into the parent's upvalue list.
			return addUpvalue(true, local, n);
		}
		int up = parent.resolveUpvalue(n);
		return up < 0 ? -1 : addUpvalue(false, up, n);
	}

	private int addUpvalue(boolean fromLocal, int index, String n) {
		for (int i = 0; i < upvalues.size(); i++) {
			Upval u = upvalues.get(i);
			if (u.fromLocal() == fromLocal && u.index() == index) {
				return i; // two captures of one variable share a cell
			}
		}
		upvalues.add(new Upval(fromLocal, index, n));
		return upvalues.size() - 1;
	}

	private void block(List<Ast.Stmt> body) {
		begin();
		for (Ast.Stmt s : body) {
			stmt(s);
		}
		end();
	}

	// --- statements ---------------------------------------------------------

	private void stmt(Ast.Stmt s) {
		line = s.line();
		switch (s) {
		case Ast.Let let -> {
			expr(let.init());
			if (topLevelGlobal()) {
				emit(13, constant(let.name())); // define global
			} else {
				emit(6, declare(let.name())); // pop into new slot
			}
		}
		case Ast.FnDecl decl -> {
			if (topLevelGlobal()) {
				function(decl.fn());
				emit(13, constant(decl.name()));
			} else {
				// declare the slot first so the function can refer to itself
				emit(1);
				int slot = declare(decl.name());
				emit(6, slot);
				function(decl.fn());
				emit(8, slot); // store local
			}
		}
		case Ast.Assign assign -> assign(assign);
		case Ast.ExprStmt e -> {
			expr(e.expr());
			emit(4); // pop
		}
		case Ast.If iff -> {
			expr(iff.cond());
			// The condition is consumed by the jump, so neither branch has a leftover value on the
			// stack.
			int toElse = emitJump(32); // jump if false
			block(iff.then());
			if (iff.otherwise() == null) {
				patch(toElse);
			} else {
				int toEnd = emitJump(31); // jump
				patch(toElse);
				block(iff.otherwise());
				patch(toEnd);
			}
		}
		case Ast.While wh -> {
			int top = here();
			expr(wh.cond());
			int exit = emitJump(32);
			// A while loop holds nothing extra on the stack, so break has no slots to discard.
			Loop loop = new Loop(tryDepth, 0);
			loop.continueTarget = top;
			loops.add(loop);
			block(wh.body());
			loops.removeLast();
			emit(31, top);
			patch(exit);
			// The loop's top is passed again, but any continue was already emitted directly to it
			// because continueTarget was set.
			closeLoop(loop, top);
		}
		case Ast.ForIn fi -> {
			expr(fi.iterable());
			emit(41); // start iteration
			int top = here();
			boolean pair = fi.first() != null;
			int exit = emitJump(42); // next item, or jump out when done
			// Written by hand after the jump operand, so code offset exit+1 holds the value count
			// and patch(exit) touches only the target.
			code.add(pair ? 2 : 1); // the iteration op's value count (not patched)
			lines.add(line);
			Loop loop = new Loop(tryDepth, 1); // the iterator slot must be discarded on break
			loop.continueTarget = top;
			loops.add(loop);
			// new body scope for the loop variables
			begin();
			// The value slot is declared before the key slot, yet the value is popped first, so
			// the key sits above the value on the stack.
			int valueSlot = declare(fi.second());
			if (pair) {
				int keySlot = declare(fi.first());
				emit(6, valueSlot);
				emit(6, keySlot);
			} else {
				emit(6, valueSlot);
			}
			for (Ast.Stmt b : fi.body()) {
				stmt(b);
			}
			end();
			loops.removeLast();
			emit(31, top);
			patch(exit);
			closeLoop(loop, top);
		}
		case Ast.ForRange fr -> {
			begin();
			expr(fr.start());
			// The names "(i)" and "(end)" cannot be written in source, so user code never shadows
			// or reads these hidden slots; the end is evaluated only once.
			int counter = declare("(i)");
			emit(6, counter);
			expr(fr.end());
			int limit = declare("(end)");
			emit(6, limit);
			int top = here();
			emit(7, counter);
			emit(7, limit);
			emit(27); // less than
			int exit = emitJump(32);
			Loop loop = new Loop(tryDepth, 0);
			loops.add(loop);
			begin(); // body scope for the named loop variable
			emit(7, counter);
			// Each pass copies the counter into a new body-scoped variable, so changing the loop
			// variable does not change the iteration count.
			emit(6, declare(fr.name()));
			for (Ast.Stmt b : fr.body()) {
				stmt(b);
			}
			end();
			loops.removeLast();
			// continue in a range loop must run the increment, so its target is here rather than
			// top and is patched afterwards.
			int step = here();
			emit(7, counter);
			emitConst(1.0);
			emit(18); // add
			emit(8, counter);
			emit(31, top);
			patch(exit);
			// Break targets land after the outer end() drops the slots; these hidden slots need no
			// pops because they are frame slots, not stack values.
			closeLoop(loop, step);
			end();
		}
		case Ast.Return ret -> {
			if (ret.value() == null) {
				emit(1);
			} else {
				expr(ret.value());
			}
			emit(37);
		}
		case Ast.Break br -> jumpOut(true);
		case Ast.Continue co -> jumpOut(false);
		case Ast.Block b -> block(b.body());
		case Ast.Try t -> {
			// The handler operand is patched to the catch entry below, where the runtime resumes
			// with the thrown value on the stack.
			int handler = emitJump(43); // install handler
			tryDepth++;
			block(t.body());
			// Decremented before the removal op, so a break or continue in the handler does not
			// unwind this try again.
			tryDepth--;
			emit(44); // remove handler
			int toEnd = emitJump(31);
			// A normal exit jumps past the catch code, so only a throw runs the handler.
			patch(handler); // catch entry: the thrown value is on the stack
			begin();
			if (t.name() != null) {
				emit(6, declare(t.name()));
			} else {
				emit(4); // no name: discard the caught value
			}
			for (Ast.Stmt b : t.handler()) {
				stmt(b);
			}
			end();
			patch(toEnd);
		}
		case Ast.Throw th -> {
			expr(th.value());
			emit(45); // throw
		}
		}
	}

	private void closeLoop(Loop loop, int continueTarget) {
		for (int at : loop.breaks) {
			code.set(at, here());
		}
		for (int at : loop.continues) {
			code.set(at, continueTarget);
		}
	}

	private void jumpOut(boolean isBreak) {
		if (loops.isEmpty()) {
			throw new VoltException((isBreak ? "break" : "continue") + " is only allowed inside a loop", line);
		}
		Loop loop = loops.getLast();
		// unwind the frame's try handlers down to the loop's entry depth at runtime
		for (int i = loop.tryDepth; i < tryDepth; i++) {
			emit(44);
		}
		if (isBreak) {
			// discard the loop's iterator before leaving it
			for (int i = 0; i < loop.extraStack; i++) {
				emit(4);
			}
			loop.breaks.add(emitJump(31));
		} else if (loop.continueTarget >= 0) {
			emit(31, loop.continueTarget);
		} else {
			loop.continues.add(emitJump(31));
		}
	}

	// --- assignment ---------------------------------------------------------

	private void assign(Ast.Assign a) {
		String op = a.op();
		switch (a.target()) {
		case Ast.Name n -> {
			if (op.equals("=")) {
				expr(a.value());
			} else {
				// Compound assignment to a name reads and then writes it, so "x += 1" resolves x
				// to the same slot, upvalue or global twice.
				load(n.name());
				expr(a.value());
				arithmetic(op);
			}
			store(n.name());
		}
		case Ast.Index ix -> {
			expr(ix.target());
			expr(ix.index());
			if (op.equals("=")) {
				expr(a.value());
			} else {
				// Keeps a copy of target and index on the stack for the later set-index after the
				// read.
				emit(46); // duplicate target and index
				emit(14); // index
				expr(a.value());
				arithmetic(op);
			}
			emit(15); // set index
		}
		case Ast.Field f -> {
			expr(f.target());
			if (op.equals("=")) {
				expr(a.value());
			} else {
				// Same idea for fields: one copy of the target for the read, one for the set.
				emit(5); // duplicate target
				emit(16, constant(f.name())); // get field
				expr(a.value());
				arithmetic(op);
			}
			emit(17, constant(f.name())); // set field
		}
		default -> throw new VoltException("cannot assign to that", line);
		}
	}

	/**
	 * Load a variable by name: local slot, captured upvalue, or else global.
	 */
	private void load(String n) {
		int slot = resolveLocal(n);
		if (slot >= 0) {
			emit(7, slot);
			return;
		}
		int up = resolveUpvalue(n);
		if (up >= 0) {
			emit(9, up); // load upvalue
			return;
		}
		// A name that is neither a local nor captured becomes a global; this is never a compile
		// error.
		emit(11, constant(n)); // load global
	}

	private void store(String n) {
		int slot = resolveLocal(n);
		if (slot >= 0) {
			emit(8, slot);
			return;
		}
		int up = resolveUpvalue(n);
		if (up >= 0) {
			emit(10, up); // store upvalue
			return;
		}
		// Assigning an unknown name also writes a global instead of declaring a local.
		emit(12, constant(n)); // store global
	}

	/**
	 * Binary and compound assignment operators map onto the binary opcodes.
	 */
	private void arithmetic(String op) {
		emit(switch (op) {
		case "+" -> 18;
		case "-" -> 19;
		case "*" -> 20;
		case "/" -> 21;
		case "%" -> 22;
		case "==" -> 25;
		case "!=" -> 26;
		case "<" -> 27;
		case "<=" -> 28;
		case ">" -> 29;
		case ">=" -> 30;
		default -> throw new VoltException("unknown operator " + op, line);
		});
	}

	// --- expressions --------------------------------------------------------

	private void expr(Ast.Expr e) {
		int saved = line;
		line = e.line();
		switch (e) {
		case Ast.Num n -> emitConst(n.value());
		case Ast.Str s -> emitConst(s.value());
		case Ast.Bool b -> emit(b.value() ? 2 : 3);
		case Ast.Null n -> emit(1);
		case Ast.Name n -> load(n.name());
		case Ast.ListLit l -> {
			// A literal with more than 16384 items is rejected before any code is emitted for it.
			if (l.items().size() > 16384) {
				throw new VoltException("list literal is too long", line);
			}
			for (Ast.Expr item : l.items()) {
				expr(item);
			}
			emit(38, l.items().size()); // build list
		}
		case Ast.MapLit m -> {
			for (int i = 0; i < m.keys().size(); i++) {
				expr(m.keys().get(i));
				expr(m.values().get(i));
			}
			// Operand counts pairs; keys and values are pushed interleaved, key first.
			emit(39, m.keys().size());
		}
		case Ast.Unary u -> {
			expr(u.operand());
			emit(u.op().equals("-") ? 23 : 24);
		}
		case Ast.Binary b -> {
			expr(b.left());
			expr(b.right());
			// Errors from the operator itself are reported at the operator's line, not that of its
			// last operand.
			line = b.line();
			arithmetic(b.op());
		}
		case Ast.Logical l -> {
			// short circuit: skip the right operand when the left one decides the result
			expr(l.left());
			// The left value stays on the stack as the result when the jump is taken; otherwise
			// the runtime is expected to replace it with the right value.
			int skip = emitJump(l.and() ? 33 : 34);
			expr(l.right());
			patch(skip);
		}
		case Ast.Call c -> {
			expr(c.callee());
			for (Ast.Expr arg : c.args()) {
				expr(arg);
			}
			line = c.line();
			emit(35, c.args().size()); // call
		}
		case Ast.Method m -> {
			expr(m.receiver());
			for (Ast.Expr arg : m.args()) {
				expr(arg);
			}
			line = m.line();
			emit(36, constant(m.name()), m.args().size()); // method call
		}
		case Ast.Index ix -> {
			expr(ix.target());
			expr(ix.index());
			line = ix.line();
			emit(14);
		}
		case Ast.Field f -> {
			expr(f.target());
			line = f.line();
			emit(16, constant(f.name()));
		}
		case Ast.FnExpr fn -> function(fn);
		}
		// Restored so that code emitted after a sub-expression keeps the enclosing statement's
		// line.
		line = saved;
	}

	/**
	 * Compile a function literal/declaration into a prototype and emit a closure for it.
	 */
	private void function(Ast.FnExpr fn) {
		String fnName = fn.name() == null ? "anonymous" : fn.name();
		Compiler inner = new Compiler(this, fnName, chunk, false);
		inner.line = fn.line();
		// Depth starts at 1 so that parameters and body locals are not depth 0, since the inner
		// compiler has a parent and never exports or makes globals.
		inner.depth = 1; // treat the parameters as function-scope
		for (String param : fn.params()) {
			// Rejects duplicates only among parameters already declared; nothing else is in scope
			// yet.
			if (inner.resolveLocal(param) >= 0) {
				throw new VoltException("parameter '" + param + "' is listed twice", fn.line());
			}
			inner.declare(param);
		}
		for (Ast.Stmt s : fn.body()) {
			inner.stmt(s);
		}
		// A body that does not end in return yields null.
		inner.emit(1); // fall-through return
		inner.emit(37);
		Proto proto = inner.finish(fn.params().size());
		emit(40, constant(proto)); // make closure
	}
}
