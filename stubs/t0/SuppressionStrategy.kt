// Small replacement for renamed library types that no registry serves under these names: the
// strategy that ThrowableSuppressor.createStrategy hands out. Nothing calls a member of them.
package t0

interface SuppressionStrategy

class DefaultSuppressionStrategy : SuppressionStrategy
