package com.melnevex.core.light;

public class LightSolver {
}
