/*
 * Parses Volt source into a list of AST statements: parse runs the Lexer, then calls statement
 * repeatedly until the EOF token. A single cursor, pos, walks the token list through peek,
 * advance, match and expect. advance never moves past EOF, so peek always has a token to return.
 * Expressions use one method per precedence level, from or (loosest) down to primary, and each
 * binary level loops to build left-associative trees. Every node and every error takes its line
 * number from a token.
 */
package com.melnevex.tech.volt;

import java.util.ArrayList;
import java.util.List;

/**
 * Recursive-descent parser: tokens to AST.
 *
 * Two questionable places, both spelled out:
 *  - A call or index only continues an expression if '(' or '[' is on the same line as the
 *    token before it: Volt is newline-sensitive in this case (obj\n[0] is not obj[0]).
 *  - An assignment is a statement that starts with an expression (a = 1) and then
 *    has '=' or a compound operator, with the left side being a name, index or field.
 */
final class Parser {

    private final List<Lexer.Token> tokens;
    /**
     * Index of the next unread token; it stops on the EOF token and never goes past it.
     */
    private int pos;

    private Parser(List<Lexer.Token> tokens) {
        this.tokens = tokens;
    }

    static List<Ast.Stmt> parse(String source) {
        Parser p = new Parser(Lexer.tokenize(source));
        List<Ast.Stmt> out = new ArrayList<>();
        while (!p.atEnd()) out.add(p.statement());
        return out;
    }

    private Lexer.Token peek() { return tokens.get(pos); }
    /**
     * Assumes at least one token has been consumed; postfix calls it only after primary has
     * consumed one.
     */
    private Lexer.Token previous() { return tokens.get(pos - 1); }
    private boolean atEnd() { return peek().kind() == Lexer.Kind.EOF; }

    /**
     * Returns the current token and moves on, except at EOF, where the cursor stays put.
     */
    private Lexer.Token advance() {
        Lexer.Token t = peek();
        if (!atEnd()) pos++;
        return t;
    }

    private boolean check(String s) { return peek().is(s); }

    private boolean match(String s) {
        if (!check(s)) return false;
        advance();
        return true;
    }

    private Lexer.Token expect(String s, String context) {
        if (check(s)) return advance();
        throw error("expected '" + s + "' " + context + ", found " + peek());
    }

    /**
     * Gives a separate message when a reserved word is used where a name is needed.
     */
    private String identifier(String context) {
        Lexer.Token t = peek();
        if (t.kind() != Lexer.Kind.IDENT) {
            if (t.kind() == Lexer.Kind.KEYWORD)
                throw error("'" + t.text() + "' is a reserved word and cannot be used as a name");
            throw error("expected a name " + context + ", found " + t);
        }
        advance();
        return t.text();
    }

    /**
     * Errors point at the line of the token the parser stopped on.
     */
    private VoltException error(String message) {
        return new VoltException(message, peek().line());
    }

    // ---- statements ----

    private Ast.Stmt statement() {
        Lexer.Token start = peek();
        int line = start.line();
        Ast.Stmt stmt;

        if (match("let")) {
            String name = identifier("after let");
            // let without '=' initializes the name to a null literal.
            Ast.Expr init = match("=") ? expression() : new Ast.Null(line);
            stmt = new Ast.Let(name, init, line);
        } else if (check("fn") && tokens.get(pos + 1).kind() == Lexer.Kind.IDENT) {
            advance();
            String name = identifier("after fn");
            stmt = new Ast.FnDecl(name, function(name, line), line);
        } else if (match("if")) {
            stmt = ifRest(line);
        } else if (match("while")) {
            Ast.Expr cond = expression();
            stmt = new Ast.While(cond, block("after the while condition"), line);
        } else if (match("for")) {
            stmt = forRest(line);
        } else if (match("return")) {
            Ast.Expr value = null;
            // a value only if one follows on the same line
            if (!check("}") && !check(";") && !atEnd() && peek().line() == line)
                value = expression();
            stmt = new Ast.Return(value, line);
        } else if (match("break")) {
            stmt = new Ast.Break(line);
        } else if (match("continue")) {
            stmt = new Ast.Continue(line);
        } else if (match("try")) {
            List<Ast.Stmt> body = block("after try");
            expect("catch", "after the try block");
            // The catch variable is optional; without it the name is null.
            String name = peek().kind() == Lexer.Kind.IDENT ? identifier("after catch") : null;
            stmt = new Ast.Try(body, name, block("after catch"), line);
        } else if (match("throw")) {
            stmt = new Ast.Throw(expression(), line);
        } else if (check("{")) {
            // A '{' at statement start is always a block, so a map literal cannot begin a
            // statement.
            stmt = new Ast.Block(block(""), line); // nested block, own scope
        } else {
            // The whole left side is parsed as an ordinary expression, and only then is '=' looked
            // for. A compound operator is stored as its arithmetic operator: a += 1 becomes
            // Assign(Name a, "+", 1).
            Ast.Expr expr = expression();
            String op = null;
            if (match("=")) op = "=";
            else if (match("+=")) op = "+";
            else if (match("-=")) op = "-";
            else if (match("*=")) op = "*";
            else if (match("/=")) op = "/";
            else if (match("%=")) op = "%";
            if (op != null) {
                // Only these three node kinds can be assigned; a call such as f() = 1 is rejected
                // with the statement's line.
                if (!(expr instanceof Ast.Name) && !(expr instanceof Ast.Index) && !(expr instanceof Ast.Field))
                    throw new VoltException("can only assign to a name, an item x[i], or a field x.name", line);
                stmt = new Ast.Assign(expr, op, expression(), line);
            } else {
                stmt = new Ast.ExprStmt(expr, line);
            }
        }
        match(";"); // semicolons are optional
        return stmt;
    }

    /**
     * An else-if is stored as an else branch holding one nested If, so chains nest rightward. The
     * inner If takes the line of its own 'if' token.
     */
    private Ast.Stmt ifRest(int line) {
        Ast.Expr cond = expression();
        List<Ast.Stmt> then = block("after the if condition");
        List<Ast.Stmt> otherwise = null;
        if (match("else")) {
            if (check("if")) {
                int elseIfLine = advance().line();
                otherwise = List.of(ifRest(elseIfLine));
            } else {
                otherwise = block("after else");
            }
        }
        return new Ast.If(cond, then, otherwise, line);
    }

    /**
     * Three forms: "for i = 0, 10 {}" gives ForRange; "for x in xs" gives ForIn(null, x, ...);
     * "for k, v in m" gives ForIn(k, v, ...).
     */
    private Ast.Stmt forRest(int line) {
        String first = identifier("after for");
        if (match("=")) {
            Ast.Expr start = expression();
            expect(",", "between the start and end of a for range (for i = 0, 10)");
            Ast.Expr end = expression();
            return new Ast.ForRange(first, start, end, block("after the for range"), line);
        }
        String second = null;
        if (match(",")) second = identifier("after the comma in for");
        expect("in", "in a for loop (for x in list)");
        Ast.Expr iterable = expression();
        List<Ast.Stmt> body = block("after the for loop header");
        return second == null
                ? new Ast.ForIn(null, first, iterable, body, line)
                : new Ast.ForIn(first, second, iterable, body, line);
    }

    /**
     * Reads statements until '}', fails if EOF comes first, then consumes the '}'.
     */
    private List<Ast.Stmt> block(String context) {
        expect("{", context.isEmpty() ? "to start a block" : context);
        List<Ast.Stmt> body = new ArrayList<>();
        while (!check("}")) {
            if (atEnd()) throw error("missing '}' - a block was never closed");
            body.add(statement());
        }
        advance();
        return body;
    }

    // name null = anonymous function
    private Ast.FnExpr function(String name, int line) {
        expect("(", "to start the parameter list");
        List<String> params = new ArrayList<>();
        if (!check(")")) {
            do {
                params.add(identifier("in the parameter list"));
            } while (match(","));
        }
        expect(")", "to end the parameter list");
        return new Ast.FnExpr(name, params, block("to start the function body"), line);
    }

    // ---- expressions, own method per precedence level ----

    private Ast.Expr expression() {
        return or();
    }

    private Ast.Expr or() {
        Ast.Expr left = and();
        // Logical(false, ...) means or, and both spellings are accepted. a or b or c groups as (a
        // or b) or c.
        while (check("or") || check("||")) {
            int line = advance().line();
            left = new Ast.Logical(false, left, and(), line);
        }
        return left;
    }

    private Ast.Expr and() {
        Ast.Expr left = not();
        while (check("and") || check("&&")) {
            int line = advance().line();
            left = new Ast.Logical(true, left, not(), line);
        }
        return left;
    }

    // the 'not' keyword, a readable '!'
    private Ast.Expr not() {
        // The word 'not' sits above comparison, so "not a == b" means !(a == b), whereas the '!'
        // in unary binds tighter: "!a == b" means (!a) == b.
        if (check("not")) {
            int line = advance().line();
            return new Ast.Unary("!", not(), line);
        }
        return comparison();
    }

    private Ast.Expr comparison() {
        Ast.Expr left = additive();
        // Comparisons also group left: a < b < c parses as (a < b) < c.
        while (check("==") || check("!=") || check("<") || check("<=") || check(">") || check(">=")) {
            Lexer.Token op = advance();
            left = new Ast.Binary(op.text(), left, additive(), op.line());
        }
        return left;
    }

    private Ast.Expr additive() {
        Ast.Expr left = multiplicative();
        while (check("+") || check("-")) {
            Lexer.Token op = advance();
            left = new Ast.Binary(op.text(), left, multiplicative(), op.line());
        }
        return left;
    }

    private Ast.Expr multiplicative() {
        Ast.Expr left = unary();
        while (check("*") || check("/") || check("%")) {
            Lexer.Token op = advance();
            left = new Ast.Binary(op.text(), left, unary(), op.line());
        }
        return left;
    }

    private Ast.Expr unary() {
        // Recursion allows stacked prefixes such as --x or -!x.
        if (check("-") || check("!")) {
            Lexer.Token op = advance();
            return new Ast.Unary(op.text(), unary(), op.line());
        }
        return postfix();
    }

    private Ast.Expr postfix() {
        Ast.Expr expr = primary();
        while (true) {
            // a call ( or index [ only continues on the same line as the token before it
            int lastLine = previous().line();
            if (check("(") && peek().line() == lastLine) {
                int line = advance().line();
                expr = new Ast.Call(expr, arguments(), line);
            } else if (check("[") && peek().line() == lastLine) {
                int line = advance().line();
                Ast.Expr index = expression();
                expect("]", "to close the index");
                expr = new Ast.Index(expr, index, line);
            } else if (check(".")) {
                int line = advance().line();
                // Reserved words are accepted as member names after '.'. It is a method call only
                // if '(' is on the same line as the name; otherwise it is a field read.
                String name = peek().kind() == Lexer.Kind.KEYWORD ? advance().text() : identifier("after '.'");
                if (check("(") && peek().line() == previous().line()) {
                    advance();
                    expr = new Ast.Method(expr, name, arguments(), line);
                } else {
                    expr = new Ast.Field(expr, name, line);
                }
            } else {
                return expr;
            }
        }
    }

    /**
     * Allows a trailing comma: f(a, b,) stops at ')' after the last comma.
     */
    private List<Ast.Expr> arguments() {
        List<Ast.Expr> args = new ArrayList<>();
        if (!check(")")) {
            do {
                if (check(")")) break; // trailing comma
                args.add(expression());
            } while (match(","));
        }
        expect(")", "to close the argument list");
        return args;
    }

    private Ast.Expr primary() {
        Lexer.Token t = peek();
        int line = t.line();
        return switch (t.kind()) {
            case NUMBER -> { advance(); yield new Ast.Num(t.number(), line); }
            case STRING -> { advance(); yield new Ast.Str(t.text(), line); }
            case IDENT -> { advance(); yield new Ast.Name(t.text(), line); }
            case EOF -> throw error("the program ended in the middle of an expression");
            default -> {
                if (match("true")) yield new Ast.Bool(true, line);
                if (match("false")) yield new Ast.Bool(false, line);
                if (match("null")) yield new Ast.Null(line);
                // 'fn' here has no name, so the result is an anonymous function expression.
                if (match("fn")) yield function(null, line);
                if (match("(")) {
                    Ast.Expr inner = expression();
                    expect(")", "to close the parenthesis");
                    yield inner;
                }
                // Empty lists and a trailing comma are both allowed: [1, 2,] has two items.
                if (match("[")) {
                    List<Ast.Expr> items = new ArrayList<>();
                    while (!check("]")) {
                        items.add(expression());
                        if (!match(",")) break;
                    }
                    expect("]", "to close the list");
                    yield new Ast.ListLit(items, line);
                }
                if (match("{")) {
                    List<Ast.Expr> keys = new ArrayList<>();
                    List<Ast.Expr> values = new ArrayList<>();
                    while (!check("}")) {
                        Lexer.Token key = peek();
                        // Bare names and reserved words become string keys, string tokens become
                        // string keys, number tokens stay numeric, and [expr] gives a computed
                        // key.
                        if (key.kind() == Lexer.Kind.IDENT || key.kind() == Lexer.Kind.KEYWORD) {
                            advance(); // names and reserved words are allowed as keys: {if: 1}
                            keys.add(new Ast.Str(key.text(), key.line()));
                        } else if (key.kind() == Lexer.Kind.STRING) {
                            advance();
                            keys.add(new Ast.Str(key.text(), key.line()));
                        } else if (key.kind() == Lexer.Kind.NUMBER) {
                            advance();
                            keys.add(new Ast.Num(key.number(), key.line()));
                        } else if (match("[")) {
                            keys.add(expression());
                            expect("]", "to close the computed key");
                        } else {
                            throw error("expected a key in the map, found " + key);
                        }
                        expect(":", "after a map key");
                        values.add(expression());
                        if (!match(",")) break;
                    }
                    expect("}", "to close the map");
                    yield new Ast.MapLit(keys, values, line);
                }
                throw error("expected a value, found " + t);
            }
        };
    }
}
