package me.cydarix.jettunified.modules.smpcore.gui;
public class CertifiedItemsGUI { public CertifiedItemsGUI(me.cydarix.jettunified.JettUnified p, me.cydarix.jettunified.modules.smpcore.SMPCoreModule m, EnchantMenu g) {} public void open(org.bukkit.entity.Player p, int page) {} }
