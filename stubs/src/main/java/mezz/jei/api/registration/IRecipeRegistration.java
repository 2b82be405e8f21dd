// Stand-in for JEI's mezz.jei.api.registration.IRecipeRegistration: only what this project calls.
package mezz.jei.api.registration;

public class IRecipeRegistration {
}
