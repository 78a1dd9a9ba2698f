/*
 * Plain holder for an operator's GLN, funktion and zulassung, with all fields public and mutable.
 */
package splg;

class Operateur {

    public String gln;
    public String funktion;
    public String zulassung;

    public Operateur(String gln, String funktion, String zulassung) {
        this.gln = gln;
        this.funktion = funktion;
        this.zulassung = zulassung;
    }

}
