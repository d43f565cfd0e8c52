/*
 * Holds the accessorial charge codes as string constants in a class that cannot be instantiated,
 * grouped into pickup, delivery and generic charges, so callers use a named constant instead of a
 * literal code.
 */
package llc.sors.sdk.model;

public final class WardAccessorialCode {
    /**
     * The private constructor together with the final class leaves the static constants as the
     * only usable members.
     */
    private WardAccessorialCode() {}

    // Pickup accessorial charges
    public static final String AIRPORT_PICKUP = "APU";
    public static final String INSIDE_PICKUP = "IPC";
    /**
     * Pickup and delivery variants are distinct strings, such as LIFTGP here against LIFTG for
     * delivery, so picking the wrong side yields a different code.
     */
    public static final String LIFTGATE_PICKUP = "LIFTGP";
    public static final String LIMITED_ACCESS_PICKUP = "LTDP";
    public static final String PIER_PICKUP = "PRCO";
    public static final String RESIDENTIAL_PICKUP = "RPC";
    public static final String SCHOOL_PICKUP = "SPC";

    // Delivery accessorial charges
    public static final String AIRPORT_DELIVERY = "APD";
    public static final String CONSTRUCTION_SITE = "CONST";
    /**
     * The constant name need not echo its value: this one is SITE, not a tradeshow abbreviation.
     */
    public static final String TRADESHOW_DELIVERY = "SITE";
    public static final String INSIDE_DELIVERY = "IDC";
    public static final String LIFTGATE_DELIVERY = "LIFTG";
    public static final String LIMITED_ACCESS_DELIVERY = "LTDD";
    public static final String MINE_DELIVERY = "MINE";
    public static final String PIER_DELIVERY = "PRCD";
    public static final String RESIDENTIAL_DELIVERY = "RDC";
    public static final String HIGH_COST_DELIVERY = "HIDEL";

    // Generic charges
    public static final String NOTIFY = "NOT";
    public static final String SORT_SEGREGATE = "SOR";
    public static final String BLIND_SHIPMENT = "BSF";
    public static final String CROSS_BORDER = "CRSBDR";
    public static final String CA_COMPLIANCE = "CACOMP";
    /**
     * Likewise COD holds FEE, so code comparisons must use the value, not the name.
     */
    public static final String COD = "FEE";
    public static final String GUARANTEED = "GTD";
    /**
     * GA and GP are separate codes from GTD, not suffixes added to it.
     */
    public static final String GUARANTEED_AM = "GA";
    public static final String GUARANTEED_PM = "GP";
    public static final String HAZMAT = "HAZMAT";
    public static final String INSURANCE = "EXCVAL";
    public static final String MARKED_TAGGED = "SCAN";
    public static final String OVERSIZE = "OVERWT";
    public static final String PROTECT_FROM_FREEZING = "PFF";
    public static final String PROTECT_FROM_HEAT = "HEAT";
    public static final String SINGLE_SHIPMENT = "SSM";
    public static final String IN_BOND = "INB";
}
