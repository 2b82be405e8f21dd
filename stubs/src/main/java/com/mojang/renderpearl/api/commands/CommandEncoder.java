// Stand-in for Minecraft's com.mojang.renderpearl.api.commands.CommandEncoder: only what this project calls.
package com.mojang.renderpearl.api.commands;

public class CommandEncoder {
}
