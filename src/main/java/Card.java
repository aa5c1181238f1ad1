/**
 * The squad record of one footballer. GameCanvas.players holds 32 of them: 0-15 team 0 and 16-31
 * team 1, the first 11 of each team being the starters in formation order (0 = keeper).
 */
public final class Card {

    /**
     * 22 players x (x, y), the layout of Racer.formationSpots.
     */
    public static byte[] formationSpots;

    /**
     * The player's permanent number within the team resource (0..15).
     */
    public int squadNumber;
    /**
     * Current position in GameCanvas.players (0..31).
     */
    public int index;
    /**
     * Six 4-bit skills; they become Racer.stats.
     */
    public byte[] skillValues;
    /**
     * Role bit: 1 keeper, 2/4 defence, 8/16 midfield, 32 attack.
     */
    public int roleBit;
    public int extraRoles;
    public int flagIndex;
    public String name;
    /**
     * Cell of the 8-px icon strip (0..2).
     */
    public int side;
    /**
     * The card's own team, set by Game.initTeams.
     */
    public int team;
    /**
     * Fitness in 16.16, 65536 = full.
     */
    public int energy;
    /**
     * Low 3 bits: booking state carried between matches; 8 = booked and 16 = sent off in this
     * match.
     */
    public byte bookingFlags;
    /**
     * Suspended.
     */
    public boolean isSuspended;
    public Card partner;
    public int pairRole;
    public boolean locked;

    public Card(int id) {
        this.squadNumber = id;
        this.skillValues = new byte[6];
        this.energy = 65536;
    }
}
