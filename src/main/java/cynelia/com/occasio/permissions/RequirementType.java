package cynelia.com.occasio.permissions;

/**
 * When a permission named by the data is needed: IMMEDIATELY is asked for at launch
 */
public enum RequirementType {
    IMMEDIATELY
}
