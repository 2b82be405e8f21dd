/*
 * Compiles Volt source with Volt.compile and steps a Vm over it. The run helper replaces print
 * with one that appends to a buffer, then returns either that output or the failure text. Other
 * tests go straight to the Lexer and Values rules, check that run(n) stops close to n
 * instructions, and check that a machine written to a VoltImage mid-run can be read back and
 * finished with the same result.
 */
package com.melnevex.tech.volt;

import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The Volt language from source to result: lexer, parser, compiler, VM and stdlib. */
class VoltLanguageTest {

    /** Runs a program to its end with a print that collects lines; returns the output. */
    private static String run(String source) {
        StringBuilder out = new StringBuilder();
        // put adds print to the map Stdlib.core() returned or overrides one it holds, so each
        // call's output goes into its own buffer.
        Map<String, Object> builtins = Stdlib.core();
        builtins.put("print", new NativeFn("print", NativeFn.Kind.EFFECT, (vm, a) -> {
            // A print with no arguments writes an empty line, and any argument after the first is
            // ignored.
            out.append(a.length == 0 ? "" : Values.str(a[0])).append('\n');
            return null;
        }));
        Vm vm = new Vm(Volt.compile(source, "test"), builtins, new HashMap<>());
        // The run is capped at 1000 slices of 1000 steps. A program still RUNNING after that falls
        // through and returns its partial output with no error.
        for (int i = 0; i < 1000 && vm.status() == Vm.Status.RUNNING; i++) vm.run(1000);
        // A failed run returns only the error text, so any lines printed before the failure are
        // dropped.
        if (vm.status() == Vm.Status.FAILED) return "error: " + vm.failure().describe();
        return out.toString();
    }

    @Test
    void programRunsWithValuesListsMapsRangesAndClosures() {
        String out = run("""
                // counters share their captured cell
                fn counter() { let n = 0; return fn() { n += 1; return n } }
                let c = counter(); c(); print(c())
                let xs = [3, 1, 2]; xs.sort(); print(xs)
                let m = {a: 1, "b c": 2.5}; m.d = true; print(m)
                let total = 0
                for i in range(1, 5) { total += i }
                print(total)
                for k, v in m { if k == "a" { print(k + "=" + str(v)) } }
                print(type(null) + " " + type(fn() {}) + " " + str(10 / 4))
                try { error("boom") } catch e { print("caught " + e) }
                print("ab" * 2 + 'x\\ty')
                """);
        // Worked through: the counter is called twice, giving 2. range(1, 5) sums 1 to 4, giving
        // 10, so the end is exclusive. 10 / 4 is 2.5. The map prints in insertion order and quotes
        // the key that holds a space. The Java text block turns \\t into \t in the Volt source,
        // which Volt reads as a tab.
        assertEquals("2\n[1, 2, 3]\n{a: 1, \"b c\": 2.5, d: true}\n10\na=1\nnull function 2.5\ncaught boom\nababx\ty\n", out);
    }

    @Test
    void errorsReportChunkAndLine() {
        assertEquals("error: test:2: cannot add the number 1 and null", run("let a = 1\nprint(a + null)"));
        // Compile errors are thrown as VoltException rather than reported through a Vm, and their
        // description begins with the chunk name.
        VoltException e = assertThrows(VoltException.class, () -> Volt.compile("let x = \n", "p"));
        assertTrue(e.describe().startsWith("p:"), e.describe());
        assertThrows(VoltException.class, () -> Volt.compile("print(\"open", "p"));
    }

    @Test
    void splitKeepsToTheListLimitAsCharsDoes() {
        // "ab" * 10000 split on the empty string and "a " * 20000 split on whitespace each give
        // about 20000 items. The test expects that count to pass VList.MAX_SIZE, so both calls
        // must fail with the list limit error.
        String tooLong = "error: test:1: list is too long (limit " + VList.MAX_SIZE + " items)";
        assertEquals(tooLong, run("print((\"ab\" * 10000).split(\"\").len())"));
        assertEquals(tooLong, run("print((\"a \" * 20000).split().len())"));
    }

    @Test
    void longLoopRunsInBoundedSlices() {
        Vm vm = new Vm(Volt.compile("let i = 0\nwhile true { i += 1 }", "spin"), Stdlib.core(), new HashMap<>());
        vm.run(500);
        assertEquals(Vm.Status.RUNNING, vm.status());
        // A slice may run slightly past its budget, but it must stay under 600 steps when asked
        // for 500.
        assertTrue(vm.executed() >= 500 && vm.executed() < 600, "executed " + vm.executed());
    }

    @Test
    void machineSavedMidRunResumesFromItsImage() {
        Map<String, Object> builtins = Stdlib.core();
        // The program pushes 0, 2, …, 398 and returns 200 + 398 = 598.
        Vm vm = new Vm(Volt.compile("let xs = []\nfor i in range(0, 200) { xs.push(i * 2) }\nreturn xs.len() + xs[199]", "img"),
                builtins, new HashMap<>());
        // 300 steps stop the loop partway through, so the image holds a machine that is still
        // running.
        vm.run(300);
        assertEquals(Vm.Status.RUNNING, vm.status());
        byte[] image = VoltImage.write(builtins, chunk -> null, null, w -> w.vm(vm));
        Vm[] back = new Vm[1];
        // A one-element array carries the read machine out of the lambda, since a lambda cannot
        // assign a local variable.
        VoltImage.read(image, builtins, chunk -> null, null, r -> back[0] = r.vm(builtins));
        while (back[0].status() == Vm.Status.RUNNING) back[0].run(1000);
        assertEquals(598.0, back[0].result());
    }

    @Test
    void lexerKeepsLinesAndKinds() {
        var tokens = Lexer.tokenize("let x = 0x1F # note\n\"a\\nb\" <= 1.5e2");
        assertEquals(Lexer.Kind.KEYWORD, tokens.get(0).kind());
        assertEquals(31.0, tokens.get(3).number());
        assertEquals("a\nb", tokens.get(4).text());
        assertEquals(2, tokens.get(4).line());
        assertTrue(tokens.get(5).is("<="));
        assertEquals(150.0, tokens.get(6).number());
        assertEquals(Lexer.Kind.EOF, tokens.getLast().kind());
    }

    @Test
    void valuesRules() {
        // Only null and false are falsy, so 0.0 counts as true.
        assertFalse(Values.truthy(null));
        assertFalse(Values.truthy(false));
        assertTrue(Values.truthy(0.0));
        assertEquals("3", Values.str(3.0));
        assertEquals("0.1", Values.str(0.1));
        // Keys turn -0.0 into 0.0, so both zeros reach the same map entry.
        assertEquals(0.0, Values.key(-0.0));
        assertTrue(Values.equal(2.0, 2.0));
        // Lists are compared by identity, so two empty lists are not equal.
        assertFalse(Values.equal(new VList(), new VList()));
        assertThrows(VoltException.class, () -> Values.compare(1.0, "a", "<"));
        assertThrows(VoltException.class, () -> Values.key(null));
    }
}
