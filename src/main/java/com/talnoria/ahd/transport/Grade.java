/*
 * Provides a closed set of twelve grades: four levels, each with a good, a better and a best step.
 * Instances are compared by identity, because equals is not overridden.
 */
package com.talnoria.ahd.transport;

/**
 * A named grade that goes along with a message to be sent. 
 */
public final class Grade{
    
    public static final Grade lowGood = new Grade("low-good");
    public static final Grade lowBetter = new Grade("low-better");
    public static final Grade lowBest = new Grade("low-best");
    
    public static final Grade mediumGood = new Grade("medium-good");
    public static final Grade mediumBetter = new Grade("medium-better");
    public static final Grade mediumBest = new Grade("medium-best");
    
    public static final Grade highGood = new Grade("high-good");
    public static final Grade highBetter = new Grade("high-better");
    public static final Grade highBest = new Grade("high-best");
    
    public static final Grade veryhighGood = new Grade("veryhigh-good");
    public static final Grade veryhighBetter = new Grade("veryhigh-better");
    public static final Grade veryhighBest = new Grade("veryhigh-best");
    
    private final String label;
    /**
     * The private constructor means the constants above are the only grades, so == is enough to
     * tell them apart.
     */
    private Grade(String label) { this.label = label; }
    /**
     * The label is the level and the step joined by a hyphen, such as "high-best".
     */
    public String toString() { return label; }

}
