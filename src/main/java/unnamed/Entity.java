package unnamed;

/**
 * Anything on the map that has a position and a side: units, buildings and map objects.
 * Projectiles fly from one entity's fire point to another's aim point.
 */
public abstract class Entity {
    int x;
    int y;
    /**
     * Team 0 is the player's side: GameState tests team == 0 for owned buildings and targets.
     */
    int team;
    boolean movable;
    boolean needsRedraw;

    abstract void takeDamage(int amount);

    /** Aim point: where shots at this entity land. */
    public abstract int getX();

    public abstract int getY();

    /** Fire point: where this entity's shots start. */
    public abstract int getCenterX();

    public abstract int getCenterY();
}
