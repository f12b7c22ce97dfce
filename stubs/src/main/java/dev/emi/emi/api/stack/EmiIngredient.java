// Stand-in for EMI (dev.emi.emi), not served by any registry: something recipes can be looked up for.
package dev.emi.emi.api.stack;

public interface EmiIngredient {
}
