package com.melnevex.core.client.light;

public class Bricks {
}
