/* Stand-in for the older favorite service's callback (favoriteinfo). */
package favoriteinfo;

public abstract class FavoriteInfoCallback {
    public abstract void onDirectInfoFound(FavoriteInfoResult result);
}
