package splg;

class OpStateOperateur {

    public String gln;
    public String funktion;
    public String zulassung;
    public double points;
    public double lateralityFactor = 1.0;
    public double fachgebietsFactor = 1.0;

    public OpStateOperateur(String gln, String funktion, String zulassung) {
        this.gln = gln;
        this.funktion = funktion;
        this.zulassung = zulassung;
    }

    /**
     * Sets the points associated with the operator for the case
     * 
     * @param points the points associated with the operator for the case
     */
    public void setPunkte(double points) {
        this.points = points;
    }

    /**
     * Returns the points associated with the operator for the case
     * 
     * @return the points associated with the operator for the case
     */
    public double getPunkte() {
        return this.points;
    }

    /**
     * Sets the points associated with the operator for the case to 0
     */
    public void dropPunkte() {
        this.points = 0;
    }

    public void setSeitigkeitsFaktor(double lateralityFactor) {
        this.lateralityFactor = lateralityFactor;
    }

    public void setFachgebietsFaktor(double fachgebietsFactor) {
        this.fachgebietsFactor = fachgebietsFactor;
    }

    public double getSeitigkeitsFaktor() {
        return this.lateralityFactor;
    }

    public double getFachgebietsFaktor() {
        return this.fachgebietsFactor;
    }

    public double getFaktor() {
        return getSeitigkeitsFaktor() * getFachgebietsFaktor();
    }

    /**
     * Returns the GLN of the operator
     * 
     * @return the GLN of the operator
     */
    public String getGLN() {
        return this.gln;
    }

    /**
     * Sets the GLN of the operator
     * 
     * @param gln the GLN of the operator
     */
    public void setGLN(String gln) {
        this.gln = gln;
    }

    /**
     * Returns the function type of the operator
     * 
     * @return the function type of the operator
     */
    public String getFunktion() {
        return this.funktion;
    }

    /**
     * Sets the function type of the operator
     * 
     * @param funktion the function type of the operator
     */

    public void setFunktion(String funktion) {
        this.funktion = funktion;
    }

    /**
     * Returns the zulassung of the operator
     * 
     * @return the zulassung of the operator
     */
    public String getZulassung() {
        return this.zulassung;
    }

    /**
     * Sets the zulassung of the operator
     * 
     * @param zulassung the zulassung of the operator
     */

    public void setZulassung(String zulassung) {
        this.zulassung = zulassung;
    }

    @Override
    public String toString() {
        return "<OP " + gln + ", " + funktion + ", " + zulassung + ">";
    }

}
