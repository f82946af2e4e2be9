/*
 * Response types for NetworkManager, sent as ordinals; RESPONSE_NETWORK_CHANGE is 0.
 */
package shared_enums;

public enum NetworkManagerEnums {
    RESPONSE_NETWORK_CHANGE
}
