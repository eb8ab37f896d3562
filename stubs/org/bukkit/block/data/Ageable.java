// Stand-in for the Paper API: block data that grows through ages, from 0 to a maximum (a crop).
package org.bukkit.block.data;

public interface Ageable extends BlockData {
    int getAge();

    void setAge(int age);

    int getMaximumAge();
}
