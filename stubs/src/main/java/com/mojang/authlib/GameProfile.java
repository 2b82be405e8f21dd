// Stand-in for Mojang authlib's com.mojang.authlib.GameProfile: only what this project calls.
package com.mojang.authlib;

public class GameProfile {
}
