/*
 * Enum of three weapon kinds, all prefixed Enemy, with no behaviour attached.
 */
package pelletra.game.platformation;

enum WeaponType
{
    EnemyLaser, EnemyFreeze, EnemySonic
}
