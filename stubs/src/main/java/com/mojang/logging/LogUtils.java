// Stand-in for Minecraft's com.mojang.logging.LogUtils: only what this project calls.
package com.mojang.logging;

public class LogUtils {
}
