/*
 * Declares a package-private, single-method interface whose implementations receive a
 * MissileLauncher.
 */
package pelletra.game.platformation;

interface RenderLauncher {
    public void Invoke(MissileLauncher Launcher);
}
