package net.minecraft;

/** Stand-in for Minecraft's Item (intermediary name kept); its id lives in the registry class_7923.field_41178. */
public class class_1792 {
}
