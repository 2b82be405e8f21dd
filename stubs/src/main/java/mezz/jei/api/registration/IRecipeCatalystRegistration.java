// Stand-in for JEI's mezz.jei.api.registration.IRecipeCatalystRegistration: only what this project calls.
package mezz.jei.api.registration;

public class IRecipeCatalystRegistration {
}
