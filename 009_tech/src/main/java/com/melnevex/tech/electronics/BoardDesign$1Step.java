package com.melnevex.tech.electronics;

/**
 * One point of a path together with whether it is a horizontal step.
 */
record Step(BoardDesign.Point point, boolean horizontal) {}
