/*
 * A function reference to SafeAreaProvider.handleOnInsetsChange that takes three arguments and
 * serves as an insets listener. It supplies Kotlin-style equality, hashing and text, with the hash
 * built from owner, name and signature.
 */
package app;

public abstract class InsetsChangeReference extends FunctionReference implements InsetsListener, ReflectiveProperty {
   public final int flags;

   public InsetsChangeReference() {
      super(FunctionReference.NO_RECEIVER, SafeAreaProvider.class, "handleOnInsetsChange", "handleOnInsetsChange(Lcom/th3rdwave/safeareacontext/SafeAreaProvider;Lcom/th3rdwave/safeareacontext/EdgeInsets;Lcom/th3rdwave/safeareacontext/Rect;)V", true);
      this.flags = 0;
   }

   @Override
   public final ReflectiveCallable computeReflected() {
      Reflection.factory.getClass();
      return this;
   }

   @Override
   public final boolean equals(Object other) {
      boolean result;
      if (other == this) {
         result = true;
         return result;
      } else {
         if (other instanceof InsetsChangeReference) {
            InsetsChangeReference reference = (InsetsChangeReference) other;
            // Equal only when name, signature, flags, bound receiver and owner all match. A
            // ReflectiveProperty of another class is instead compared against this reference's
            // computed reflection.
            result = this.getName().equals(reference.getName()) && this.getSignature().equals(reference.getSignature()) && this.flags == reference.flags && RuntimeHelpers.areEqual(this.getBoundReceiver(), reference.getBoundReceiver()) && RuntimeHelpers.areEqual(this.getOwner(), reference.getOwner());
            return result;
         }

         if (other instanceof ReflectiveProperty) {
            result = other.equals(this.compute());
            return result;
         }

         result = false;
      }

      return result;
   }

   @Override
   public final int getArity() {
      return 3;
   }

   @Override
   public final ReflectiveCallable getReflected() {
      return (ReflectiveProperty) super.getReflected();
   }

   @Override
   public final int hashCode() {
      int ownerHash;
      if (this.getOwner() == null) {
         ownerHash = 0;
      } else {
         // A null owner contributes 0; otherwise the result is (owner*31 + name)*31 + signature,
         // using each part's hash.
         ownerHash = this.getOwner().hashCode() * 31;
      }

      return (ownerHash + this.getName().hashCode()) * 31 + this.getSignature().hashCode();
   }

   @Override
   public final boolean isSuspend() {
      return ((InsetsChangeReference) (ReflectiveProperty) super.getReflected()).isSuspend();
   }

   @Override
   public final String toString() {
      ReflectiveCallable reflected = this.compute();
      String text;
      // Uses the computed reflection's text when it differs from this object; otherwise returns a
      // fallback that names the constructor or function.
      if (reflected != this) {
         text = reflected.toString();
      } else if ("<init>".equals(this.getName())) {
         text = "constructor (Kotlin reflection is not available)";
      } else {
         text = "function " + this.getName() + " (Kotlin reflection is not available)";
      }

      return text;
   }
}
