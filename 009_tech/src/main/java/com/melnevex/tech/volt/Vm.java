package com.melnevex.tech.volt;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The Volt virtual machine: a stack machine executing one {@link Closure} cooperatively in
 * bounded-instruction slices. Calls to Volt functions are frame pushes, so recursion
 * depth is bounded by the 256-frame limit rather than the Java stack.
 */
public final class Vm {

   /**
    * The value stack starts at 256 slots and doubles on demand up to this cap; ensure() fails the
    * run with "out of memory (stack)" beyond it.
    */
   private static final int MAX_STACK = 16384;
   private static final int MAX_FRAMES = 256;
   /**
    * Largest string that + may build; the lengths are summed as a long so that two huge operands
    * cannot overflow the check.
    */
   static final int MAX_STRING = 65536;

   public enum Status {RUNNING, SUSPENDED, DONE, FAILED}

   /**
    * Returned by natives (or Methods) to suspend the machine at a yield point; the reason is
    * exposed through {@link #suspendReason()} until the machine is resumed.
    */
   public record Suspend(Object reason) {
   }

   /**
    * Returned by natives (builtins and methods taking a callback) to call {@code fn} with
    * {@code args} as a Volt-level call WITHOUT growing the Java call stack: the VM pushes the
    * callee frame onto the interpreter's own 256-frame stack and remembers {@code onReturn},
    * which is invoked when that frame returns. This makes a callback a normal Volt frame, and
    * recursion is bounded by the interpreter frame limit rather than the Java one.
    */
   public record CallRequest(Object fn, Object[] args, java.util.function.Consumer<Object> onReturn, Object tag) {
      public CallRequest(Object fn, Object[] args, java.util.function.Consumer<Object> onReturn) {
         this(fn, args, onReturn, null);
      }
   }

   /**
    * The return tag of a module's frame: when the frame returns, {@link #onReturn} hears the path
    * with the module's value. Unlike a callback, a tag survives a saved image.
    */
   public record Import(String path) {
   }

   /**
    * Frames are pooled in the frames array and reused by enter(), so every field must be reset
    * there; a stale handlerCount or onReturn would leak into the next call at that depth.
    */
   private static final class Frame {
      Closure closure;
      int ip;
      int base;
      /** (handler pc, stack depth) pairs for try. */
      int[] handlers = new int[8];
      int handlerCount;
      /** Invoked with this frame's return value when it returns (a {@link CallRequest}). */
      Consumer<Object> onReturn;
      /** The request's tag, handed to the machine's {@link Vm#onReturn} when this frame returns. */
      Object returnTag;
   }

   /** Iterator state: a positional iterator over the frozen key sequence. */
   private static final class Iter {
      /**
       * For a map the source is kept, but keys is a snapshot taken when the loop starts, so
       * entries added mid-loop are not visited and removed keys read back as their current value.
       */
      final Object source;
      final List<?> keys;
      int index;

      Iter(Object source, List<?> keys) {
         this.source = source;
         this.keys = keys;
      }

      /**
       * Lists, ranges and strings are read live, so a list that shrinks during a loop ends the
       * loop early instead of indexing past its end.
       */
      int size() {
         return switch (source) {
            case VList l -> l.size();
            case VRange r -> r.size();
            case String s -> s.length();
            default -> keys.size();
         };
      }
   }

   private Object[] stack = new Object[256];
   /**
    * Invariant: slots below sp are live and hold the current frames' registers followed by
    * temporaries; a frame's callee sits at base - 1.
    */
   private int sp; // next free slot
   private final Frame[] frames = new Frame[MAX_FRAMES];
   /**
    * -1 means no frame is active, either because the machine has finished or because it was
    * killed.
    */
   private int fp = -1;
   private final Map<String, Object> builtins;
   private final Map<String, Object> globals;
   private Status status = Status.RUNNING;
   private Object suspendReason;
   private Object result;
   private VoltException failure;
   private long executed;
   private int budget;

   /** Host binding for the running interpreter. Opaque to the VM itself. */
   public Object host;

   /** Memory accounting for this machine; null = unlimited. */
   public Heap heap;

   /** The machine's own random stream for random(); the host may share one across runs. */
   public VoltRandom random = new VoltRandom(VoltRandom.seedOf("volt"));

   /** Hears (tag, value) when a frame started by a tagged {@link CallRequest} returns. */
   public java.util.function.BiConsumer<Object, Object> onReturn;

   /** The random stream random() draws from. */
   public VoltRandom random() {
      return random;
   }

   public Vm(Closure main, Map<String, Object> builtins, Map<String, Object> globals) {
      this.builtins = builtins;
      this.globals = globals;
      // The main closure occupies slot 0 as its own callee slot, so its frame starts at base 1,
      // matching the base - 1 layout that doReturn relies on.
      push(main);
      enter(main, 1, 0);
   }

   /**
    * Returned by a native to suspend the machine at the preceding call site; the value later
    * passed to {@link #resume} becomes the result of that call.
    */
   public static Suspend suspend(Object reason) {
      return new Suspend(reason);
   }

   public Status status() {
      return status;
   }

   public Object suspendReason() {
      return suspendReason;
   }

   public Object result() {
      return result;
   }

   public VoltException failure() {
      return failure;
   }

   public long executed() {
      return executed;
   }

   public Map<String, Object> globals() {
      return globals;
   }

   /** Account {@code bytes} of memory, aborting the run when over budget. */
   public void allocate(long bytes) {
      if (heap != null) {
         heap.allocate(this, bytes);
      }
   }

   /** Package access to the builtin table. */
   Map<String, Object> builtins() {
      return builtins;
   }

   /** Deterministic byte estimate of the VM's own state: the value stack, the frames and the
    *  user globals. */
   long frameBytes() {
      // Rough model at 8 bytes per stack slot, 32 per frame and 24 per global. With sp=10, fp=1
      // and 3 globals this gives 80 + 64 + 72 = 216.
      return 8L * sp + 32L * (fp + 1) + 24L * globals.size();
   }

   /* ---- GC roots & byte model ---- */

   /** Walker roots: live stack, frames' closures, user globals, transient slots. Builtin
    *  globals are deliberately NOT roots - they are shared, outside any one script's heap. */
   void roots(ArrayDeque<Object> todo) {
      // Only slots below sp are scanned; slots above it may hold stale references, and those are
      // not counted as reachable.
      for (int i = 0; i < sp; i++) {
         if (stack[i] != null) todo.push(stack[i]);
      }
      for (int i = 0; i <= fp; i++) {
         if (frames[i] != null && frames[i].closure != null) todo.push(frames[i].closure);
      }
      for (Object v : globals.values()) if (v != null) todo.push(v);
      if (result != null) todo.push(result);
      if (suspendReason != null) todo.push(suspendReason);
   }

   /** Deterministic byte model of an iterator's shell + key keepalive, queuing its source. */
   static long iterBytes(Object o, ArrayDeque<Object> todo) {
      if (o instanceof Iter it) {
         if (it.source != null) todo.push(it.source);
         // An iterator costs a 16-byte shell plus 8 bytes per snapshotted key, which matches the
         // charge made at opcode 41.
         return 16 + (it.keys == null ? 0 : 8L * it.keys.size());
      }
      return 16;
   }

   /** Deterministic shallow byte model of a value (a container's slots; scalars ~0). */
   static long shallowBytes(Object v) {
      return switch (v) {
         case String s -> 16 + s.length();
         case VList l -> 16 + 8L * l.size();
         case VMap m -> 32 + 24L * m.size();
         case null, default -> 0;
      };
   }

   private static int sizeOf(Object target) {
      // Containers other than lists and maps report 0, so the growth checks after a set never
      // charge for them.
      return target instanceof VList l ? l.size() : target instanceof VMap m ? m.size() : 0;
   }

   /** Deduct instructions equivalent to work done inside a native call. */
   public void charge(int instructions) {
      // Negative amounts are clamped to zero so that a native call can never refund budget.
      budget -= Math.max(0, instructions);
   }

   /**
    * Resume a suspended machine with the value of the yield point; a no-op unless suspended.
    */
   public void resume(Object value) {
      if (status != Status.SUSPENDED) {
         return;
      }
      status = Status.RUNNING;
      suspendReason = null;
      // The resume value is pushed where the suspended native's result would have gone, so
      // execution continues as though the call had returned it.
      push(value);
   }

   /**
    * Resume a suspended machine by raising the error {@code message} rather than returning a value:
    * it unwinds into the innermost {@code try} (or fails the run if none catches it), so an enclosing
    * {@code try}/{@code catch} can handle a failure reported asynchronously. A no-op unless suspended.
    */
   public void resumeWithError(String message) {
      if (status != Status.SUSPENDED) {
         return;
      }
      status = Status.RUNNING;
      suspendReason = null;
      // A resumed error gets line 0, so unwind attributes it to the line of the suspended call.
      unwind(new VoltException(message, 0));
   }

   /** Fail the machine immediately, unless it has already finished. */
   public void kill(String reason) {
      if (status == Status.DONE || status == Status.FAILED) {
         return;
      }
      status = Status.FAILED;
      failure = new VoltException(reason, 0);
      // Clearing fp and sp drops every frame and stack root, and status FAILED makes later run and
      // resume calls do nothing.
      fp = -1;
      sp = 0;
   }

   /**
    * Execute up to {@code instructionBudget} instructions. Returns the number executed.
    * A no-op (0) unless the machine is RUNNING.
    */
   public int run(int instructionBudget) {
      if (status != Status.RUNNING) {
         return 0;
      }
      budget = instructionBudget;
      int start = budget;
      // Each VoltException is turned into a handler jump or a failure, and the loop then keeps
      // running while budget remains and the status is still RUNNING.
      while (budget > 0 && status == Status.RUNNING) {
         try {
            loop();
         } catch (VoltException e) {
            unwind(e);
         } catch (StackOverflowError e) {
            unwind(new VoltException("too much nesting", 0));
         } catch (RuntimeException e) {
            // Any other host-side exception fails this script (or unwinds into its try/catch)
            // instead of escaping the VM.
            unwind(new VoltException("internal error: " + e.getClass().getSimpleName()
                  + (e.getMessage() == null ? "" : ": " + e.getMessage()), 0));
         }
      }
      // The budget can go negative when charge() takes more than remains, so the reported count is
      // start minus budget and may be larger than the budget that was given.
      int used = start - budget;
      executed += Math.max(0, used);
      return Math.max(0, used);
   }

   private void loop() {
      // The frame, code and constants are cached locally, so any opcode that changes frames must
      // return to reload them.
      Frame f = frames[fp];
      int[] code = f.closure.proto.code;
      Object[] k = f.closure.proto.constants;
      while (budget > 0) {
         budget--;
         int op = code[f.ip++];
         switch (op) {
            case 0 -> push(k[code[f.ip++]]); // constant
            case 1 -> push(null); // nil
            case 2 -> push(Boolean.TRUE);
            case 3 -> push(Boolean.FALSE);
            // The popped slot is not cleared and keeps its reference until something overwrites
            // it; roots() ignores slots at or above sp.
            case 4 -> sp--; // pop
            case 5 -> push(stack[sp - 1]); // dup
            case 6 -> {
               // box: store the popped value in a fresh Cell in the local slot
               stack[f.base + code[f.ip++]] = new Cell(pop());
               allocate(8);
            }
            case 7 -> { // get local
               Object slot = stack[f.base + code[f.ip++]];
               // Locals are stored boxed in Cells so closures can share them; a slot that has
               // never been boxed reads as nil.
               push(slot instanceof Cell cell ? cell.value : null);
            }
            case 8 -> { // set local
               Object v = pop();
               int slot = f.base + code[f.ip++];
               // Writes go into an existing Cell so that closures which captured this local see
               // the new value.
               if (stack[slot] instanceof Cell cell) {
                  cell.value = v;
               } else {
                  stack[slot] = new Cell(v);
               }
            }
            case 9 -> push(f.closure.upvalues[code[f.ip++]].value); // get upvalue
            case 10 -> f.closure.upvalues[code[f.ip++]].value = pop(); // set upvalue
            case 11 -> push(global((String) k[code[f.ip++]])); // get global
            case 12 -> { // set global
               String name = (String) k[code[f.ip++]];
               // Assignment requires an earlier let, so a typo fails loudly instead of quietly
               // creating a global; builtins can be shadowed only by let.
               if (!globals.containsKey(name)) {
                  if (builtins.containsKey(name)) {
                     throw new VoltException("'" + name
                           + "' is built in and cannot be changed; use let to make your own", 0);
                  }
                  throw new VoltException("'" + name + "' is not defined - write let "
                        + name + " = ... first", 0);
               }
               globals.put(name, pop());
            }
            // Unlike opcode 12, let creates or overwrites the global without checking, and this is
            // how a builtin name gets shadowed.
            case 13 -> globals.put((String) k[code[f.ip++]], pop()); // let global
            case 14 -> { // index
               Object index = pop();
               push(getIndex(pop(), index));
            }
            case 15 -> { // set index
               Object value = pop();
               Object index = pop();
               Object target = pop();
               // Only net growth is charged: a set that adds an element costs 8 for a list entry
               // or 24 for a map entry, while overwriting costs nothing.
               int before = sizeOf(target);
               setIndex(target, index, value);
               int grew = sizeOf(target) - before;
               if (grew > 0) {
                  allocate(grew * (target instanceof VMap ? 24L : 8L));
               }
            }
            case 16 -> push(getField(pop(), (String) k[code[f.ip++]])); // get field
            case 17 -> { // set field
               Object value = pop();
               Object target = pop();
               String name = (String) k[code[f.ip++]];
               if (target instanceof VMap map) {
                  map.checkGrow(name);
                  if (map.put(name, value) == null) {
                     allocate(24); // a new field (replacement is free - at most one per key)
                  }
               } else {
                  throw new VoltException("cannot set ." + name + " on " + Values.describe(target)
                        + " - only maps have fields", 0);
               }
            }
            case 18 -> { // add
               Object b = pop();
               Object sum = add(pop(), b);
               // Numeric sums are not charged; concatenated strings and lists pay their shallow
               // size, for example a 10-character string pays 26.
               if (!(sum instanceof Double)) {
                  allocate(shallowBytes(sum));
               }
               push(sum);
            }
            case 19 -> { // subtract
               Object b = pop();
               push(Values.num(pop(), "-") - Values.num(b, "-"));
            }
            case 20 -> { // multiply
               Object b = pop();
               Object product = multiply(pop(), b);
               if (product instanceof String s) {
                  allocate(shallowBytes(s)); // string repetition result
               }
               push(product);
            }
            case 21 -> { // divide
               double b = Values.num(pop(), "/");
               double a = Values.num(pop(), "/");
               if (b == 0) {
                  throw new VoltException("division by zero", 0);
               }
               push(a / b);
            }
            case 22 -> { // modulo (floored)
               double b = Values.num(pop(), "%");
               double a = Values.num(pop(), "%");
               if (b == 0) {
                  throw new VoltException("division by zero (in %)", 0);
               }
               // The remainder takes the sign of the divisor, so -7 % 3 gives -7 - 3 *
               // floor(-2.333) = 2.
               push(a - b * Math.floor(a / b));
            }
            case 23 -> push(-Values.num(pop(), "-")); // negate
            case 24 -> push(!Values.truthy(pop())); // not
            case 25 -> { // equal
               Object b = pop();
               push(Values.equal(pop(), b));
            }
            case 26 -> { // not equal
               Object b = pop();
               push(!Values.equal(pop(), b));
            }
            case 27 -> {
               Object b = pop();
               push(Values.compare(pop(), b, "<") < 0);
            }
            case 28 -> {
               Object b = pop();
               push(Values.compare(pop(), b, "<=") <= 0);
            }
            case 29 -> {
               Object b = pop();
               push(Values.compare(pop(), b, ">") > 0);
            }
            case 30 -> {
               Object b = pop();
               push(Values.compare(pop(), b, ">=") >= 0);
            }
            case 31 -> f.ip = code[f.ip]; // jump
            case 32 -> { // jump if false
               int target = code[f.ip++];
               if (!Values.truthy(pop())) {
                  f.ip = target;
               }
            }
            // This is the short-circuit form for and: a falsy left operand stays on the stack as
            // the result, and otherwise it is popped and the right side is evaluated.
            case 33 -> { // jump if false, keeping the value when jumping
               int target = code[f.ip++];
               if (!Values.truthy(stack[sp - 1])) {
                  f.ip = target;
               } else {
                  sp--;
               }
            }
            case 34 -> { // jump if true, keeping the value when jumping
               int target = code[f.ip++];
               if (Values.truthy(stack[sp - 1])) {
                  f.ip = target;
               } else {
                  sp--;
               }
            }
            case 35 -> { // call
               int argc = code[f.ip++];
               // The callee sits below its arguments at sp - argc - 1, and the call may push a
               // frame, finish a native or suspend the machine.
               call(stack[sp - argc - 1], argc);
               return; // reload caches from the (possibly new or returned) frame
            }
            case 36 -> { // invoke method
               String name = (String) k[code[f.ip++]];
               int argc = code[f.ip++];
               invoke(name, argc);
               return;
            }
            case 37 -> { // return
               doReturn(pop());
               return;
            }
            case 38 -> { // build list
               int n = code[f.ip++];
               VList list = new VList();
               for (int i = sp - n; i < sp; i++) {
                  list.add(stack[i]);
               }
               sp -= n;
               push(list);
               allocate(shallowBytes(list));
            }
            case 39 -> { // build map
               int n = code[f.ip++];
               VMap map = new VMap();
               // Keys and values are interleaved on the stack, so n pairs take up 2n slots.
               for (int i = sp - 2 * n; i < sp; i += 2) {
                  map.put(Values.key(stack[i]), stack[i + 1]);
               }
               sp -= 2 * n;
               push(map);
               allocate(shallowBytes(map));
            }
            case 40 -> { // closure
               Proto proto = (Proto) k[code[f.ip++]];
               Cell[] cells = new Cell[proto.upvalueIndex.length];
               for (int i = 0; i < cells.length; i++) {
                  // Capturing an unboxed local boxes it in place, so both the frame and the
                  // closure share a single Cell from then on.
                  if (proto.upvalueFromLocal[i]) {
                     Object slot = stack[f.base + proto.upvalueIndex[i]];
                     Cell cell;
                     if (slot instanceof Cell existing) {
                        cell = existing;
                     } else {
                        cell = new Cell(slot);
                        stack[f.base + proto.upvalueIndex[i]] = cell;
                     }
                     cells[i] = cell;
                  } else {
                     cells[i] = f.closure.upvalues[proto.upvalueIndex[i]];
                  }
               }
               push(new Closure(proto, cells));
               allocate(16 + 8L * cells.length);
            }
            case 41 -> { // start iteration
               Iter it = iterator(pop());
               push(it);
               allocate(16 + (it.keys == null ? 0 : 8L * it.keys.size()));
            }
            case 42 -> { // next iteration
               int target = code[f.ip++];
               int count = code[f.ip++];
               Iter it = (Iter) stack[sp - 1];
               // When the iterator is exhausted it is dropped and the loop jumps out; otherwise
               // one or two values are pushed for the loop variables.
               if (it.index >= it.size()) {
                  sp--; // drop the iterator
                  f.ip = target;
               } else {
                  next(it, count);
               }
            }
            case 43 -> { // try begin
               int target = code[f.ip++];
               // Handlers are stored as (pc, sp) pairs, and the array doubles when full, for
               // example from 8 ints (4 handlers) to 16.
               if (f.handlerCount * 2 + 2 > f.handlers.length) {
                  f.handlers = Arrays.copyOf(f.handlers, f.handlers.length * 2);
               }
               f.handlers[f.handlerCount * 2] = target;
               f.handlers[f.handlerCount * 2 + 1] = sp;
               f.handlerCount++;
            }
            case 44 -> { // try end
               if (f.handlerCount > 0) {
                  f.handlerCount--;
               }
            }
            case 45 -> { // throw
               Object value = pop();
               // The original thrown value is kept so that catch receives it unchanged, while the
               // message is its string form.
               throw new VoltException(Values.str(value), 0, null, value);
            }
            case 46 -> { // duplicate the top two values
               Object a = stack[sp - 2];
               Object b = stack[sp - 1];
               push(a);
               push(b);
            }
            default -> throw new VoltException("bad instruction " + op, 0); // never from compiled code
         }
      }
   }

   /** Dispatch a call with the callee at {@code sp-argc-1}. */
   private void call(Object callee, int argc) {
      if (callee instanceof Closure c) {
         enter(c, sp - argc, argc);
      } else if (callee instanceof NativeFn n) {
         var impl = n.impl;
         Object[] args = new Object[argc];
         System.arraycopy(stack, sp - argc, args, 0, argc);
         sp -= argc + 1; // callee + args
         handleNative(impl.call(this, args));
      } else {
         throw new VoltException("cannot call " + Values.describe(callee)
               + " - it is not a function", 0);
      }
   }

   /** method:name(args): a callable field shadows the built-in method. */
   private void invoke(String name, int argc) {
      Object receiver = stack[sp - argc - 1];
      if (receiver instanceof VMap map && map.containsKey(name)) {
         // move the function over its receiver slot and call it directly
         Object fn = map.get(name);
         // The field's function replaces the receiver, so the map is not passed as an implicit
         // argument.
         stack[sp - argc - 1] = fn;
         call(fn, argc);
         return;
      }
      Object[] args = new Object[argc];
      System.arraycopy(stack, sp - argc, args, 0, argc);
      sp -= argc + 1;
      int before = sizeOf(receiver);
      Object out = Methods.invoke(this, receiver, name, args);
      // This uses the same net-growth charge as opcode 15, because mutating methods such as push
      // can grow the receiver.
      int grew = sizeOf(receiver) - before;
      if (grew > 0) {
         allocate(grew * (receiver instanceof VMap ? 24L : 8L)); // a built-in mutator grew it
      }
      handleNative(out);
   }

   /** Interpret a native's return: push it, or suspend at this call site, or start a callback. */
   private void handleNative(Object out) {
      if (out instanceof Suspend s) {
         // Nothing is pushed here; resume() or resumeWithError() later supplies the result of this
         // call.
         status = Status.SUSPENDED;
         suspendReason = s.reason();
      } else if (out instanceof CallRequest req) {
         // Re-dispatch as a Volt-level call (no Java recursion): push the callee + args and call
         // them normally, remembering onReturn on the callee frame; when the callee returns,
         // doReturn hands its value to onReturn.
         push(req.fn());
         for (Object a : req.args()) {
            push(a);
         }
         if (req.fn() instanceof Closure c) {
            enter(c, sp - req.args().length, req.args().length);
            // Set after enter(), because enter() resets onReturn on the reused frame.
            frames[fp].onReturn = req.onReturn();
            frames[fp].returnTag = req.tag();
         } else {
            int depth = fp;
            call(req.fn(), req.args().length); // a native/builtin callback: it runs to completion
            if (fp == depth && status == Status.RUNNING) {
               // The native's value is on top of the stack: hand it on as doReturn would.
               Object value = stack[sp - 1];
               if (req.onReturn() != null) {
                  req.onReturn().accept(value);
               }
               if (req.tag() != null && this.onReturn != null) {
                  this.onReturn.accept(req.tag(), value);
               }
            }
         }
      } else {
         push(out);
         allocate(shallowBytes(out)); // builtin results (lists, maps, strs...) weigh in
      }
   }

   /** Push a frame for {@code c} whose parameters start at stack slot {@code base}. */
   private void enter(Closure c, int base, int argc) {
      if (fp + 1 >= MAX_FRAMES) {
         throw new VoltException("too much recursion (more than " + MAX_FRAMES
               + " calls deep)", 0);
      }
      Proto p = c.proto;
      // This may throw before the frame is pushed, which leaves fp unchanged.
      ensure(base + p.slots + 16); // +16 headroom for nested calls
      for (int i = 0; i < p.params; i++) {
         // Parameters are boxed in place; extra arguments beyond params are overwritten by the
         // nulling loop below or left above sp.
         stack[base + i] = new Cell(i < argc ? stack[base + i] : null); // missing params are nil
      }
      allocate(8L * p.slots); // call frame: one slot per register/local
      for (int i = p.params; i < p.slots; i++) {
         stack[base + i] = null;
      }
      sp = base + p.slots;
      Frame frame = frames[++fp];
      if (frame == null) {
         frame = frames[fp] = new Frame();
      }
      frame.closure = c;
      frame.ip = 0;
      frame.base = base;
      frame.handlerCount = 0;
      frame.onReturn = null;
      frame.returnTag = null;
   }

   private void doReturn(Object value) {
      Frame f = frames[fp];
      int oldSp = sp;
      // The result replaces the callee slot, so from the caller's side a call leaves exactly one
      // value behind.
      sp = f.base - 1; // drop the frame's registers and the callee slot
      for (int i = sp; i < oldSp; i++) {
         stack[i] = null; // drop open-upvalue cell references so captures can be collected
      }
      Consumer<Object> onReturn = f.onReturn;
      Object tag = f.returnTag;
      f.onReturn = null;
      f.returnTag = null;
      f.closure = null; // drop the reference for GC
      fp--;
      if (onReturn != null) {
         // A builtin callback frame returned: hand its value to the waiting builtin.
         onReturn.accept(value);
      }
      if (tag != null && this.onReturn != null) {
         this.onReturn.accept(tag, value);
      }
      if (fp < 0) {
         status = Status.DONE;
         result = value;
         sp = 0;
         return;
      }
      push(value);
   }

   private void unwind(VoltException e) {
      int line = currentLine();
      String chunk = fp >= 0 && frames[fp].closure != null ? frames[fp].closure.proto.chunk : null;
      String where = fp >= 0 && frames[fp].closure != null ? frames[fp].closure.proto.name : null;
      // Frames without a handler are dropped one after another; a handler restores the sp saved at
      // try begin, pushes the caught value and jumps.
      while (fp >= 0) {
         Frame f = frames[fp];
         if (f.handlerCount > 0) {
            f.handlerCount--;
            int target = f.handlers[f.handlerCount * 2];
            sp = f.handlers[f.handlerCount * 2 + 1];
            push(e.value() == null ? e.getMessage() : e.value());
            f.ip = target;
            status = Status.RUNNING;
            return;
         }
         f.closure = null;
         fp--;
      }
      String message = e.getMessage();
      // Errors without a line of their own get the name of the innermost function that was running
      // when the error was raised, unless that function is main.
      if (where != null && !where.equals("main") && e.line() <= 0) {
         message = message + " (in " + where + ")";
      }
      failure = new VoltException(message, e.line() > 0 ? e.line() : line,
            e.chunk() != null ? e.chunk() : chunk, e.value());
      status = Status.FAILED;
      sp = 0;
   }

   /** Line of the instruction being (or last) executed in the innermost frame. */
   private int currentLine() {
      if (fp < 0 || frames[fp].closure == null) {
         return 0;
      }
      Frame f = frames[fp];
      // ip has already moved past the opcode, so ip - 1 is used and clamped into the lines table.
      int at = Math.max(0, Math.min(f.ip - 1, f.closure.proto.lines.length - 1));
      return f.closure.proto.lines.length == 0 ? 0 : f.closure.proto.lines[at];
   }

   private void push(Object v) {
      if (sp >= stack.length) {
         ensure(sp + 1);
      }
      stack[sp++] = v;
   }

   private Object pop() {
      return stack[--sp];
   }

   private void ensure(int size) {
      if (size <= stack.length) {
         return;
      }
      if (size > MAX_STACK) {
         throw new VoltException("out of memory (stack)", 0);
      }
      stack = Arrays.copyOf(stack, Math.min(MAX_STACK, Math.max(size, stack.length * 2)));
   }

   private Object global(String name) {
      Object v = globals.get(name);
      // A global set to nil still shadows a builtin of the same name, because containsKey
      // separates a stored null from an absent key.
      if (v != null || globals.containsKey(name)) {
         return v;
      }
      v = builtins.get(name);
      if (v != null || builtins.containsKey(name)) {
         return v;
      }
      throw new VoltException("'" + name + "' is not defined", 0);
   }

   static Object add(Object a, Object b) {
      if (a instanceof Double x && b instanceof Double y) {
         return x + y;
      }
      if (a instanceof String || b instanceof String) {
         String sa = Values.str(a);
         String sb = Values.str(b);
         if ((long) sa.length() + sb.length() > MAX_STRING) {
            throw new VoltException("text is too long (limit " + MAX_STRING + " characters)", 0);
         }
         return sa + sb;
      }
      if (a instanceof VList x && b instanceof VList y) {
         VList out = new VList(x);
         // The size limit is checked before copying y in, so an oversized concatenation fails
         // without building the list.
         out.checkGrow(y.size());
         out.addAll(y);
         return out;
      }
      throw new VoltException("cannot add " + Values.describe(a) + " and " + Values.describe(b), 0);
   }

   private static Object multiply(Object a, Object b) {
      if (a instanceof Double x && b instanceof Double y) {
         return x * y;
      }
      if (a instanceof String s && b instanceof Double n) {
         return Methods.repeat(s, n);
      }
      if (a instanceof Double n && b instanceof String s) {
         return Methods.repeat(s, n);
      }
      throw new VoltException("cannot multiply "
            + Values.describe(a) + " and " + Values.describe(b), 0);
   }

   static Object getIndex(Object target, Object index) {
      switch (target) {
         case VList list -> {
            int i = listIndex(index, list.size());
            // Out-of-range reads give nil instead of an error; negative indexes count from the
            // end, so -1 on a 3-item list gives 2.
            return i >= 0 && i < list.size() ? list.get(i) : null;
         }
         case VRange range -> {
            int i = listIndex(index, range.size());
            return i >= 0 && i < range.size() ? Double.valueOf(range.get(i)) : null;
         }
         case String s -> {
            int i = listIndex(index, s.length());
            return i >= 0 && i < s.length() ? String.valueOf(s.charAt(i)) : null;
         }
         case VMap map -> {
            return map.get(Values.key(index));
         }
         default -> throw new VoltException("cannot index " + Values.describe(target), 0);
      }
   }

   private static void setIndex(Object target, Object index, Object value) {
      switch (target) {
         case VList list -> {
            int i = listIndex(index, list.size());
            // Writing at index size appends one item; any index beyond that is an error, so lists
            // cannot have gaps.
            if (i == list.size()) {
               list.checkGrow(1); // one more element must respect the list limit
               list.add(value);
            } else if (i >= 0 && i < list.size()) {
               list.set(i, value);
            } else {
               throw new VoltException("index " + Values.str(index) + " is outside the list"
                     + " (it has " + list.size() + " items)", 0);
            }
         }
         case VMap map -> {
            Object key = Values.key(index);
            map.checkGrow(key);
            map.put(key, value);
         }
         default -> throw new VoltException("cannot set an item in "
               + Values.describe(target), 0);
      }
   }

   private static int listIndex(Object index, int size) {
      if (index instanceof Double d) {
         // Fractional indexes are floored, so 1.7 reads index 1 and -0.5 becomes -1, which is the
         // last item.
         int i = (int) Math.floor(d);
         return i < 0 ? size + i : i;
      }
      throw new VoltException("a list index must be a number, not "
            + Values.describe(index), 0);
   }

   private static Object getField(Object target, String name) {
      if (target instanceof VMap map) {
         return map.get(name);
      }
      throw new VoltException("cannot read ." + name + " of "
            + Values.describe(target) + " - only maps have fields", 0);
   }

   private static Iter iterator(Object source) {
      return switch (source) {
         case VList l -> new Iter(l, null);
         case VRange r -> new Iter(r, null);
         case String s -> new Iter(s, null);
         case VMap m -> new Iter(m, List.copyOf(m.keySet()));
         default -> throw new VoltException("cannot loop over "
               + Values.describe(source), 0);
      };
   }

   private void next(Iter it, int count) {
      int i = it.index++;
      Object key;
      Object value;
      switch (it.source) {
         case VList l -> {
            key = (double) i;
            value = l.get(i);
         }
         case VRange r -> {
            key = (double) i;
            value = r.get(i);
         }
         case String s -> {
            key = (double) i;
            value = String.valueOf(s.charAt(i));
         }
         case VMap m -> {
            key = it.keys.get(i);
            value = m.get(key);
         }
         default -> throw new VoltException("bad iterator", 0);
      }
      if (count == 2) {
         push(key);
         push(value);
      } else {
         // A single loop variable gets the key for maps and the element for every other source.
         push(it.source instanceof VMap ? key : value);
      }
   }

   /* ---- the machine as an image (VoltImage) ---- */

   /** Whether {@code o} is a loop's iterator, which only the machine can write. */
   static boolean isIter(Object o) {
      return o instanceof Iter;
   }

   static void writeIter(Object o, VoltImage.Writer w) throws java.io.IOException {
      Iter it = (Iter) o;
      w.value(it.source);
      w.writeBoolean(it.keys != null);
      if (it.keys != null) {
         w.writeInt(it.keys.size());
         for (Object key : it.keys) w.value(key);
      }
      w.writeInt(it.index);
   }

   static Object readIter(VoltImage.Reader r) throws java.io.IOException {
      Object source = r.value();
      List<Object> keys = null;
      if (r.readBoolean()) {
         int n = r.readInt();
         keys = new java.util.ArrayList<>(n);
         for (int i = 0; i < n; i++) keys.add(r.value());
      }
      Iter it = new Iter(source, keys);
      it.index = r.readInt();
      return it;
   }

   /**
    * Writes the whole machine: its state, stack, frames and globals. A frame's Java callback
    * cannot be written; only its tag is, so a tagged call resumes its work through
    * {@link #onReturn} after a load.
    */
   void save(VoltImage.Writer w) throws java.io.IOException {
      w.writeByte(status.ordinal());
      w.writeInt(sp);
      for (int i = 0; i < sp; i++) w.value(stack[i]);
      w.writeInt(fp);
      for (int i = 0; i <= fp; i++) {
         Frame f = frames[i];
         w.value(f.closure);
         w.writeInt(f.ip);
         w.writeInt(f.base);
         w.writeInt(f.handlerCount);
         for (int h = 0; h < f.handlerCount * 2; h++) w.writeInt(f.handlers[h]);
         w.value(f.returnTag);
      }
      w.value(globals);
      w.value(suspendReason);
      w.value(result);
      w.writeBoolean(failure != null);
      if (failure != null) {
         w.string(failure.getMessage());
         w.writeInt(failure.line());
         w.string(failure.chunk());
         w.value(failure.value());
      }
      w.writeLong(executed);
   }

   /** Reads a machine written by {@link #save}; its globals go into {@code globals} when given. */
   @SuppressWarnings("unchecked")
   static Vm load(VoltImage.Reader r, Map<String, Object> builtins, Map<String, Object> globals)
         throws java.io.IOException {
      Status status = Status.values()[r.readByte()];
      int sp = r.readInt();
      if (sp < 0 || sp > MAX_STACK) throw new VoltImage.ImageException("bad stack size " + sp);
      Object[] stack = new Object[Math.max(256, sp + 16)];
      for (int i = 0; i < sp; i++) stack[i] = r.value();
      int fp = r.readInt();
      if (fp < -1 || fp >= MAX_FRAMES) throw new VoltImage.ImageException("bad frame count " + fp);
      Frame[] frames = new Frame[MAX_FRAMES];
      for (int i = 0; i <= fp; i++) {
         Frame f = frames[i] = new Frame();
         f.closure = (Closure) r.value();
         f.ip = r.readInt();
         f.base = r.readInt();
         f.handlerCount = r.readInt();
         if (f.handlerCount * 2 > f.handlers.length) f.handlers = new int[f.handlerCount * 2];
         for (int h = 0; h < f.handlerCount * 2; h++) f.handlers[h] = r.readInt();
         f.returnTag = r.value();
      }
      Map<String, Object> g = globals == null ? (Map<String, Object>) r.value() : r.fill(globals);
      Vm vm = new Vm(builtins, g);
      vm.status = status;
      vm.stack = stack;
      vm.sp = sp;
      System.arraycopy(frames, 0, vm.frames, 0, MAX_FRAMES);
      vm.fp = fp;
      vm.suspendReason = r.value();
      vm.result = r.value();
      if (r.readBoolean()) {
         String message = r.string();
         int line = r.readInt();
         String chunk = r.string();
         vm.failure = new VoltException(message, line, chunk, r.value());
      }
      vm.executed = r.readLong();
      return vm;
   }

   /** An empty machine for {@link #load} to fill. */
   private Vm(Map<String, Object> builtins, Map<String, Object> globals) {
      this.builtins = builtins;
      this.globals = globals;
   }
}
