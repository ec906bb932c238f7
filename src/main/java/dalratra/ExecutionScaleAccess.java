/*
 * Declares a readable and writable float execution scale for whatever classes implement it.
 */
package dalratra;

public interface ExecutionScaleAccess {
    float relicsOfDamnation$getExecutionScale();

    void relicsOfDamnation$setExecutionScale(float scale);
}
