package net.fabricmc.fabric.api.networking.v1;

/** Stand-in for Fabric API's PacketSender: handed to join listeners; the stand-in sends no packets. */
public interface PacketSender {
}
