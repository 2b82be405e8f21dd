/*
 * Defines the syntax tree that Parser produces and Compiler walks, with expressions and statements
 * as two sealed families of immutable records. Sealing lets the compiler's pattern switches cover
 * every node kind without a default branch. Each node carries its source line, which the compiler
 * stamps on every opcode it emits for that node.
 */
package com.melnevex.tech.volt;

import java.util.List;

final class Ast {
	private Ast() {
	}

	sealed interface Expr permits Num, Str, Bool, Null, Name, ListLit, MapLit, Unary, Binary, Logical, Call, Method,
			Index, Field, FnExpr {
		int line();
	}

	record Num(double value, int line) implements Expr {
	}

	record Str(String value, int line) implements Expr {
	}

	record Bool(boolean value, int line) implements Expr {
	}

	record Null(int line) implements Expr {
	}

	record Name(String name, int line) implements Expr {
	}

	/**
	 * The compiler rejects a literal with more than 16384 items.
	 */
	record ListLit(List<Expr> items, int line) implements Expr {
	}

	/**
	 * keys and values are parallel lists: the compiler compiles pair i from both and takes the
	 * entry count from keys.
	 */
	record MapLit(List<Expr> keys, List<Expr> values, int line) implements Expr {
	}

	record Unary(String op, Expr operand, int line) implements Expr {
	}

	record Binary(String op, Expr left, Expr right, int line) implements Expr {
	}

	/**
	 * and is true for "and" and false for "or"; the right operand is skipped when the left one
	 * already decides the result.
	 */
	record Logical(boolean and, Expr left, Expr right, int line) implements Expr {
	}

	record Call(Expr callee, List<Expr> args, int line) implements Expr {
	}

	record Method(Expr receiver, String name, List<Expr> args, int line) implements Expr {
	}

	record Index(Expr target, Expr index, int line) implements Expr {
	}

	record Field(Expr target, String name, int line) implements Expr {
	}

	/**
	 * name is null for an anonymous literal, which is compiled under the name "anonymous"; a
	 * parameter listed twice is rejected.
	 */
	record FnExpr(String name, List<String> params, List<Stmt> body, int line) implements Expr {
	}

	sealed interface Stmt permits Let, Assign, ExprStmt, If, While, ForIn, ForRange, FnDecl, Return, Break, Continue,
			Block, Try, Throw {
		int line();
	}

	record Let(String name, Expr init, int line) implements Stmt {
	}

	/**
	 * op is "=" for a plain store, otherwise a binary operator such as "+", which reads the
	 * target, applies the operator with value, then stores.
	 */
	record Assign(Expr target, String op, Expr value, int line) implements Stmt {
	}

	record ExprStmt(Expr expr, int line) implements Stmt {
	}

	/**
	 * otherwise is null when there is no else branch.
	 */
	record If(Expr cond, List<Stmt> then, List<Stmt> otherwise, int line) implements Stmt {
	}

	record While(Expr cond, List<Stmt> body, int line) implements Stmt {
	}

	/**
	 * first may be null for the single-variable form.
	 */
	record ForIn(String first, String second, Expr iterable, List<Stmt> body, int line) implements Stmt {
	}

	/**
	 * Counting loop from start up to (excluding) end.
	 */
	record ForRange(String name, Expr start, Expr end, List<Stmt> body, int line) implements Stmt {
	}

	record FnDecl(String name, FnExpr fn, int line) implements Stmt {
	}

	/**
	 * A null value returns null.
	 */
	record Return(Expr value, int line) implements Stmt {
	}

	record Break(int line) implements Stmt {
	}

	record Continue(int line) implements Stmt {
	}

	record Block(List<Stmt> body, int line) implements Stmt {
	}

	/**
	 * name is null when the handler ignores the caught value.
	 */
	record Try(List<Stmt> body, String name, List<Stmt> handler, int line) implements Stmt {
	}

	record Throw(Expr value, int line) implements Stmt {
	}
}
