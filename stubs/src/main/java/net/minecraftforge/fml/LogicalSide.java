// Stand-in for Forge's LogicalSide: logical client or server.
package net.minecraftforge.fml;

public enum LogicalSide {
    CLIENT,
    SERVER
}
