package splg;

class OpState {

    public OpStateOperateur primaryOp;
    public OpStateOperateur secondaryOp;
    public String r1 = "";
    public String r2 = "";
    public Boolean q1 = null;
    public Boolean q2 = null;
    public boolean z1 = false;
    public boolean z2 = false;

    /**
     * Constructor
     * 
     * @param primaryOp the primary operator, referred to as OP1
     * @param secondaryOp the secondary operator, referred to as OP2
     */
    public OpState(OpStateOperateur primaryOp, OpStateOperateur secondaryOp) {
        // store the two operators
        this.primaryOp = primaryOp;
        this.secondaryOp = secondaryOp;
        if (this.primaryOp == null) {
            // no OP1 -> OP2 becomes OP1
            this.primaryOp = this.secondaryOp;
            this.secondaryOp = null;
        }
    }

    /**
     * Returns true if both operators are empty
     * 
     * @return true if both operators are empty
     */
    public boolean isEmpty() {
        return this.primaryOp == null;
    }

    /**
     * Switches primary and secondary operateur
     */
    public void switchOperateure() {
        OpStateOperateur primaryOperateur = this.primaryOp;
        this.primaryOp = this.secondaryOp;
        this.secondaryOp = primaryOperateur;
    }

    public void removeSecondaryOperateur() {
        this.secondaryOp = null;
        this.z2 = false;
        this.q2 = null;
        this.r2 = "";
    }

    // Properties
    /**
     * Returns true if we have a primary operator
     * 
     * @return true if we have a primary operator
     */
    public boolean has1() {
        return primaryOp != null;
    }

    /**
     * Returns true if we have a secondary operator
     * 
     * @return true if we have a secondary operator
     */
    public boolean has2() {
        return secondaryOp != null;
    }

    public String gln1() {
        if (primaryOp == null) {
            return "";
        }
        return primaryOp.getGLN();
    }

    public String gln2() {
        if (secondaryOp == null) {
            return "";
        }
        return secondaryOp.getGLN();
    }

    public boolean hasfkt1(String functype) {
        return primaryOp.getFunktion().equals(functype);
    }

    public boolean hasfkt2(String functype) {
        return secondaryOp.getFunktion().equals(functype);
    }

}
