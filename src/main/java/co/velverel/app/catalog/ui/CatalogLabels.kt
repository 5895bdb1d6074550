/*
 * Maps the catalog's Species and ProductKind enums to Spanish display strings through extension
 * properties, one exhaustive when per enum.
 */
package co.velverel.app.catalog.ui

import co.velverel.app.catalog.model.ProductKind
import co.velverel.app.catalog.model.Species

/** Etiquetas en español de la taxonomía. */
val Species.displayLabel: String
    get() = when (this) {
        Species.DOG -> "Perros"
        Species.CAT -> "Gatos"
        Species.BIRD -> "Aves"
        Species.FISH -> "Peces"
        Species.OTHER -> "Otras especies"
    }

/**
 * The when has no else branch, so a new ProductKind constant fails compilation until it gets a
 * label here.
 */
val ProductKind.displayLabel: String
    get() = when (this) {
        ProductKind.FOOD -> "Alimentos"
        ProductKind.TOY -> "Juguetes"
        ProductKind.MEDICINE -> "Medicamentos"
        ProductKind.HYGIENE -> "Higiene"
        ProductKind.ACCESSORY -> "Accesorios"
        ProductKind.OTHER -> "Otros productos"
    }
