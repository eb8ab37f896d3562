// Stand-in for the Paper server's block data: a kind for each the plugin reads, picked by the material's name.
package org.bukkit.craftbukkit.block.data;

import java.util.Map;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Chest;
import org.bukkit.block.data.type.Cocoa;
import org.bukkit.block.data.type.Door;
import org.bukkit.block.data.type.RespawnAnchor;

public class CraftBlockData implements BlockData {
    /** The crops and their last age. */
    private static final Map<String, Integer> CROP_AGES = Map.of(
            "WHEAT", 7, "CARROTS", 7, "POTATOES", 7, "BEETROOTS", 3, "NETHER_WART", 3);

    private final Material material;

    protected CraftBlockData(Material material) {
        this.material = material;
    }

    /** The data a block of this material is placed with: a door's lower half facing north, hinged left and shut, a crop at age 0... */
    public static CraftBlockData of(Material material) {
        String name = material.name();
        if (name.endsWith("_DOOR")) {
            return new CraftDoor(material);
        }
        if (name.equals("COCOA")) {
            return new CraftCocoa(material);
        }
        // Only these five crops become Ageable here, unlike Paper, where other growing blocks such
        // as sugar cane or sweet berry bushes are Ageable too.
        if (CROP_AGES.containsKey(name)) {
            return new CraftAgeable(material, CROP_AGES.get(name));
        }
        if (material == Material.CHEST || material == Material.TRAPPED_CHEST) {
            return new CraftChest(material);
        }
        if (name.equals("RESPAWN_ANCHOR")) {
            return new CraftRespawnAnchor(material);
        }
        return new CraftBlockData(material);
    }

    public Material getMaterial() {
        return material;
    }

    @Override
    public CraftBlockData clone() {
        try {
            return (CraftBlockData) super.clone();
        } catch (CloneNotSupportedException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public static class CraftAgeable extends CraftBlockData implements Ageable {
        private final int maximumAge;
        private int age;

        CraftAgeable(Material material, int maximumAge) {
            super(material);
            this.maximumAge = maximumAge;
        }

        @Override
        public int getAge() {
            return age;
        }

        @Override
        public void setAge(int age) {
            if (age < 0 || age > maximumAge) {
                throw new IllegalArgumentException("age " + age + " is not within 0-" + maximumAge);
            }
            this.age = age;
        }

        @Override
        public int getMaximumAge() {
            return maximumAge;
        }
    }

    public static class CraftCocoa extends CraftAgeable implements Cocoa {
        private BlockFace facing = BlockFace.NORTH;

        CraftCocoa(Material material) {
            super(material, 2);
        }

        @Override
        public BlockFace getFacing() {
            return facing;
        }

        @Override
        public void setFacing(BlockFace facing) {
            this.facing = facing;
        }
    }

    public static class CraftDoor extends CraftBlockData implements Door {
        private Hinge hinge = Hinge.LEFT;
        private boolean open;

        CraftDoor(Material material) {
            super(material);
        }

        /**
         * Always the lower half, unlike Paper, where a door's upper block reports TOP.
         */
        @Override
        public Half getHalf() {
            return Half.BOTTOM;
        }

        /**
         * Fixed at north, unlike Paper, where it follows the way the door was placed.
         */
        @Override
        public BlockFace getFacing() {
            return BlockFace.NORTH;
        }

        @Override
        public Hinge getHinge() {
            return hinge;
        }

        @Override
        public void setHinge(Hinge hinge) {
            this.hinge = hinge;
        }

        @Override
        public boolean isOpen() {
            return open;
        }

        @Override
        public void setOpen(boolean open) {
            this.open = open;
        }
    }

    public static class CraftChest extends CraftBlockData implements Chest {
        private BlockFace facing = BlockFace.NORTH;
        private Type type = Type.SINGLE;

        CraftChest(Material material) {
            super(material);
        }

        @Override
        public BlockFace getFacing() {
            return facing;
        }

        @Override
        public void setFacing(BlockFace facing) {
            this.facing = facing;
        }

        @Override
        public Type getType() {
            return type;
        }

        @Override
        public void setType(Type type) {
            this.type = type;
        }
    }

    public static class CraftRespawnAnchor extends CraftBlockData implements RespawnAnchor {
        CraftRespawnAnchor(Material material) {
            super(material);
        }

        /**
         * Always 0, unlike Paper, where an anchor reports its 0 to 4 charges.
         */
        @Override
        public int getCharges() {
            return 0;
        }
    }
}
