package com.caldatia.app.domain.account

/** 계정별 프로필 사진 파일 이름 (순수 함수). */
object AccountProfilePhoto {
    /** 계정 고유 ID를 파일 이름 안전 문자열로 변환해 계정마다 별도 파일로 둡니다. */
    fun fileName(ownerUid: String): String {
        // Only letters and digits are kept, so "ab/c-1" becomes "abc1.jpg".
        val safe = buildString {
            for (character in ownerUid) {
                if (character.isLetterOrDigit()) append(character)
            }
        }
        return "$safe.jpg"
    }
}
