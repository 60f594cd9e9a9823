/*
 * Holds the position and active flag that every actor shares. kind tells the subclasses apart.
 */
package app.engine;

public class Entity {
    public int x;
    public int y;
    public boolean active = true;
    boolean alive = true;


    public byte kind = 0;

}
