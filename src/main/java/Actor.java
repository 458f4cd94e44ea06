/**
 * A player or computer player. Its y is the feet; row and col are the tile it stands in.
 */
public final class Actor {
    public int index;
    public int x;
    public int y;
    public int row;
    public int col;

    // Movement in 8.8 fixed point
    public int horizontalSpeed;
    public int verticalSpeed;
    public boolean onGround;
    public boolean airborne;
    public boolean facingLeft;
    // Flying in the open area outside the level
    public boolean flying;
    // Riding a lift or the moving platform
    public boolean riding;
    public int linkedSlot;
    public boolean offscreen;

    public int health;
    // Marks drawn above the head, one per started 20 points of health
    public int pips;
    public int armor;
    public final int[] ammo = new int[3];
    public final boolean[] weaponAvailable = new boolean[3];
    public int weapon;
    public int pendingWeapon;
    public int attackCooldown;

    public int animFrame;
    public int[] animTable;
    public int respawnTimer;

    // Team and colour
    public int side;
    public int group;
    public int moveMask;
    public short[] spawns;
    public int spriteBaseA;
    public int spriteBaseB;
    public boolean carrying;

    // Computer control
    public int mode;
    public int currentNode;
    public int previousNode;
    public int targetX;
    public int goalX;
    public int goalY;
    public boolean seeking;
    public int itemLo;
    public int itemHi;

    public final void setX(final int x) {
        this.x = x;
        // Tiles are 16 pixels wide, so col follows x: x 37 gives col 2. Set x through here to keep
        // the two in step.
        col = x >> 4;
    }

    public final void setY(final int y) {
        this.y = y;
        // Row comes from the feet: y 304 gives row 19.
        row = y >> 4;
    }

    public final void setHealth(final int health) {
        this.health = health;
        // One pip per started 20 points: 41 gives 3, 40 gives 2; zero or less gives none.
        pips = health > 0 ? (health + 19) / 20 : 0;
    }

    public final void setSide(final int side) {
        this.side = side;
        // One bit per side: side 2 gives mask 4.
        moveMask = 1 << side;
    }

    // Death animation, played backwards by GameCanvas.stepActor
    public final void setAnimTable(final int[] table) {
        animTable = table;
        // The respawn timer starts at the table's length.
        respawnTimer = table.length;
    }

    public final void setAnimRange(final int first, final int last) {
        // Steps one frame within first..last. It wraps to first after last, or from any frame
        // outside the range.
        animFrame = (animFrame < last && animFrame >= first) ? animFrame + 1 : first;
    }

    // Walk frame 0x18 + n; 3 is the airborne pose
    public final void setAnimState(final int n) {
        animFrame = 0x18 + n;
    }

    public final boolean hasAmmo(final int w) {
        // Weapon 0 needs no ammo; the others must be available and hold rounds.
        return w == 0 || weaponAvailable[w] && ammo[w] > 0;
    }

    // A pickup of n rounds, kept under 100; refused when full
    public final boolean tryAddAmmo(final int w, final int n) {
        // At 99 the pickup is refused. Below that the sum is capped: 90 plus 30 gives 99.
        if (ammo[w] >= 99) return false;
        ammo[w] = Math.min(ammo[w] + n, 99);
        return true;
    }

    // Forgets the way so that seekNearestNode sets it afresh
    public final void resetPath() {
        currentNode = 0;
        previousNode = 0;
    }
}
