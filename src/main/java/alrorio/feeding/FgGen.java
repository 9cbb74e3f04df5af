package alrorio.feeding;

import java.io.Serializable;

import alrorio.engine.Utils;

public class FgGen {
	
	// Константы для обозначения "особых" уровней
	public static final int LPROP_REGULAR       = 0;
	public static final int LPROP_CATS_N_DOGS   = 1;
	public static final int LPROP_ALIENS        = 2;
	public static final int LPROP_PRIMATES      = 3;
	public static final int LPROP_COWS          = 4;
	public static final int LPROP_BALLS         = 5;
	
	// Типы бонусов
	public static final int BONUS_SOSKA         = 0;
	public static final int BONUS_AIRBALL       = 1;
	public static final int BONUS_WHEEL         = 2;
	public static final int BONUS_PROPELLER     = 3;
	public static final int BONUS_MILK          = 4;
	public static final int BONUS_HRGLASS       = 5;
	
	// Множитель, которым бонус кодируется в значении существа
	public static final int BONUSFLAG = 100;
	// Индекс бонуса (значение / BONUSFLAG), при котором существо не участвует в расчете еды
	public static final int BONINDSPEC_PROPELLER = 10;
	
	// Массив для прогона еды по игровому полю
	// Заведен здесь, чтобы не создавать каждый раз при вызове generateFood()
	private int[] mFoodCalc;
	// Матрица для расчета
	private int[] mFgMatrix;
	// Вспомогательный (индексный) массив для расчета
	private int[] mFgTmpIdx;
	
	// Флаги при расчете (встретились ли всеяды и молоко)
	private boolean genf_wasOmni = false;
	private boolean genf_wasMilk = false;

	// Ширина и высота игрового поля для генерации
	public static final int GF_W = 6;
	public static final int GF_H = 6;
	// Общий размер игрового поля для генерации
	public static final int GF_SIZE = GF_W*GF_H;
	// Количество типов еды:
	public static final int FOOD_CNT = 9;

	// Количество типов бонусов в игре:
	public static final int BONUSES_CNT = 6;
	
	// Количество типов наград:
	public static final int REWARDS_CNT = 6;
	public static final int[] REWARD_RATIOS = {
		3000, 2000, 1500, 1000, 500, 100
	};
	
	public static final float CFG_STOPTIME = 13;
	
	// Количество типов существ
	public static final int CR_CNT = 9;
	// Индекс всеядного существа
	public static final int CR_OMNI_ID = 8;
	// Маркер гравитационного шарика:
	public static final int CR_BALL = 10000;
	
	// Номер еды "молоко":
	public static final int FOOD_MILK_ID = 8; 
	
	// Количество кемпов - "мест", в которых происходит игра:
	public static final int CAMPS_NO = 6;
	// Количество уровней в одном кемпе:
	public static final int LEVELS_PER_CAMP = 7;
	// Всего уровней в игре:
	public static final int TOTAL_LEVELS = CAMPS_NO*LEVELS_PER_CAMP;
	
	// Количество типов существ на каждом из уровней
	public static final int[] cfgCrPerLevel = {
		//1 2 3 4  5 6 7 8  9 10 11 12 13 14 15 16 17 18 19 20 21 22 23 24 25 26 27 28 29 30 31 32 33 34 35 36 37 38 39 40 41 42
		   4,4,4,5, 5,5,5,5, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 7, 7, 7, 7, 7, 7, 7, 7, 8, 8, 6, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8,
	};
	// Вероятность бонуса на поле
	public static final float[] cfgBonusProbPerLevel = {
		//1 2 3 4  5 6 7 8  9 10 11 12  13 14 15 16 17 18 19 20  21 22 23 24 25 26 27 28 29 30 31 32 33 34 35 36 37 38 39 40 41 42
		   0,0,0,0, 0,6,6,6, 6, 6, 6, 1, 6, 5, 6, 7, 5, 7, 1, 7,  6, 7, 7, 7, 7, 2, 7, 7, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8,
	};
	// Вероятность молока на поле
	public static final float[] cfgMilkProbPerLevel = {
		//1 2 3 4  5 6 7 8  9 10 11 12  13 14 15 16 17 18 19 20  21 22 23 24 25 26 27 28 29 30 31 32 33 34 35 36 37 38 39 40 41 42
		   0,0,0,0, 0,0,0,5, 5, 5, 5,  0, 5, 5, 6, 6, 4, 6, 0, 6,  6, 0, 4, 6, 6, 0, 6, 7, 7, 6, 5, 4, 7, 5, 7, 6, 7, 7, 0, 6, 6, 6,
	};
	// Бонусы на уровнях
	public static final int[] cfgBonusPerLevel = {
		//1 2 3 4  5 6 7 8  9 10 11 12  13 14 15 16 17 18 19 20  21 22 23 24 25 26 27 28 29 30 31 32 33 34 35 36 37 38 39 40 41 42
		   0,0,0,0, 0,0,0,0, 0, 1, 1, 0,  1, 1, 2, 2, 2, 2, 0, 2,  2, 2, 2, 2, 2, 2, 3, 3, 4, 4, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 5, 5,
	};
	// Количество шариков на уровне
	public static final int[] cfgBallsPerLevel = {
		//1 2 3  4  5  6  7  8  9  10 11 12 13 14 15 16 17 18 19 20 21 22 23 24 25 26 27 28 29 30 31 32 33 34 35 36 37 38 39 40 41 42
		   12,15,18,20,22,24,25,20,24,22,26,60,32,40,20,22,28,24,70,32,42,50,20,24,30,80,35,45,30,32,36,100,42,30,50,34,40,42,90,50,40,60
	};
	// Особые уровни
	public static final int[] cfgLevelProps = {
		//1 2 3 4  5 6 7 8  9  10 11 12 13 14 15 16 17 18 19 20 21 22 23 24 25 26 27 28 29 30 31 32 33 34 35 36 37 38 39 40 41 42
		   0,0,0,0, 0,0,0,0, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0,
	};

	// Дополнительные методы для генерации
	private int genFood(int cellIdx) {
		int i;
		// Заполняем матрицу для расчета
		for(i=0;i<GF_SIZE;i++) {
			// A creature is stored as bonus index * BONUSFLAG + type, e.g. 203 is type 3 with
			// bonus index 2. The remainder keeps the type, and an empty cell (-1) stays -1 because
			// Java's remainder keeps the sign.
			mFgMatrix[i] = d.creatures[i]%BONUSFLAG;
			// Must follow the remainder: CR_BALL % BONUSFLAG is 0, which would otherwise read as
			// creature type 0.
			if(d.creatures[i] == CR_BALL) mFgMatrix[i] = -1;
			if((d.creatures[i]/BONUSFLAG) == BONINDSPEC_PROPELLER) mFgMatrix[i] = -1;
		}
		for(i=0;i<GF_W;i++) {
			mFoodCalc[i] = d.food[i];
			// 0 means column i has not yet pulled its second food d.food[i+GF_W]. It becomes 1
			// once used, after which an eaten slot stays -1.
			mFoodCalc[i+GF_W] = 0;
			mFgTmpIdx[i] = 0;
		}
		while(genfRunLowLine());
		
		// Обрабатываем всеядов
		while(genf_wasOmni) {
			// Находим нижнего всеяда среди последних фишек колонн
			int omniIdx = -1;
			int cc;
			// Takes the first column from the left whose lowest creature is an omnivore.
			for(cc=0; cc<GF_W && omniIdx == -1;cc++) {
				int cr=GF_H-1;
				while((cr>=0) && (mFgMatrix[cr*GF_W+cc] == -1)) cr--;
				if(cr < 0) continue;
				if(mFgMatrix[cr*GF_W+cc] == CR_OMNI_ID) {
					omniIdx = cr*GF_W+cc;
				}
			}
			if(omniIdx != -1) {
				// Проверяем, что хоть одна кормежка есть!
				int foodCnt = 0;
				for(i=0;i<GF_W;i++) if(mFoodCalc[i] != -1) foodCnt ++;
				// With no food left the omnivore is removed and the loop ends, so it cannot spin.
				if(foodCnt == 0) { 
					genf_wasOmni = false; 
					mFgMatrix[omniIdx] = -1;
					continue;
				}
				// The omnivore eats from the left, milk included. It stops and disappears at the
				// first slot whose second layer was still unused. Slots already on their second
				// layer are emptied without stopping, so several may be cleared.
				for(i=0;i<GF_W;i++) {
					if(mFoodCalc[i] != -1) {
						// Eating a milk slot clears the milk flag even if another slot still holds
						// milk.
						if(mFoodCalc[i] == FOOD_MILK_ID) genf_wasMilk = false;
						mFoodCalc[i] = -1;
						// Берем следующий уровень еды
						if(mFoodCalc[i+GF_W] == 0) {
							mFoodCalc[i+GF_W] = 1;
							mFoodCalc[i] = d.food[i+GF_W];
							
							mFgMatrix[omniIdx] = -1;
							genf_wasOmni = false;
							i = GF_W;
						}
					}
				}
				while(genfRunLowLine());
			} else {
				genf_wasOmni = false;
			}
		}
		// Молоко скармливаем последней фишке первой непустой колонны
		while(genf_wasMilk) {
			// Milk goes to the lowest creature of the leftmost non-empty column, whatever its
			// type.
			int crIdx = -1;
			int mcc, mcr;
			for(mcc=0; mcc<GF_W && crIdx == -1;mcc++) {
				mcr=GF_H-1;
				while((mcr>=0) && (mFgMatrix[mcr*GF_W+mcc] == -1)) mcr--;
				if(mcr < 0) continue;
				crIdx = mcr*GF_W+mcc;
			}
			
			// Ищем молоко
			int milkIdx = -1;
			for(i=0;i<GF_W;i++) {
				if(mFoodCalc[i] == FOOD_MILK_ID) {
					milkIdx = i;
					break;
				}
			}
			if(milkIdx != -1 && crIdx != -1) {
				// Нашли такое животное - скормим ему!
				mFgMatrix[crIdx] = -1;
				mFoodCalc[milkIdx] = -1;
			}
			
			// The feeding pass below sets the flag again while milk is still on offer, which
			// repeats this loop.
			genf_wasMilk = false;
			while(genfRunLowLine());
		}
		
		// Еда берется по последней непустой клетке поля
		for(i=GF_SIZE-1; i>=0 && mFgMatrix[i] == -1; i--);
		int gf;
		// The new food is the type of the last non-empty cell in reverse index order, bottom row
		// right to left first. An omnivore there gives 8, equal to FOOD_MILK_ID. An empty field
		// gives milk.
		if(i >= 0) {
			gf = mFgMatrix[i];
		} else {
			gf = FOOD_MILK_ID;
		}
		if((gf == FOOD_MILK_ID) && (mCfgMilkProbPerLevel == 0.0f)) {
			gf = (int)(Math.random()*mCfgCrTypes)%mCfgCrTypes;
		}
		return gf;
	}
	
	// Один прогон кормления нижних фишек колонн; true, если кого-то накормили
	private boolean genfRunLowLine() {
		// Each pass lets the lowest creature of every column eat at most one matching food.
		// Callers repeat passes until one feeds nobody, since a feeding uncovers the next creature
		// and may pull in a new food.
		boolean wasFeed = false;
		int depth = GF_H-1;
		int crow = 0;
		int filledCnt = 0;
		
		// Очистка вспомогательного массива
		int i;
		for(i=0;i<GF_W;i++) mFgTmpIdx[i] = 0;
		
		// crow 0 is the bottom row. Rows GF_H-1 up to 1 are scanned, stopping early once every
		// column's lowest creature is found.
		for(;
			(crow < depth) && (filledCnt < GF_W); crow++) {
			for(int j=0; j<GF_W;j++) {
				int cri = (GF_H-1-crow)*GF_W+j;
				// mFgTmpIdx marks a column whose lowest creature was already taken this pass, so
				// only one creature per column acts.
				if((mFgTmpIdx[j]==1) || (mFgMatrix[cri] == -1)) continue;
				
				mFgTmpIdx[j] = 1;
				filledCnt ++;
				
				boolean feeded = false;
				int k = 0;
				int curCr = mFgMatrix[cri];
				// Omnivores are not fed here; they only raise the flag for the omnivore loop in
				// genFood.
				if (curCr == CR_OMNI_ID) {
					// Всеяд
					genf_wasOmni = true;
					continue;
				}
				// Определили текущую кормилку, теперь перебираем всю еду
				while((k < GF_W) && (!feeded)) {
					// Milk is skipped here and only raises the flag for the milk loop in genFood.
					if(mFoodCalc[k] == FOOD_MILK_ID) {
						// Ааа! Это же молоко!
						genf_wasMilk = true;
						k ++;
						continue;
					}
					if(curCr == mFoodCalc[k]) feeded = true;
					else feeded = false;
					
					// Если удалось, то
					if(feeded) {
						wasFeed = true;
						
						// Удаляем по обоим позициям
						mFgMatrix[cri] = -1;
						mFoodCalc[k] = -1;
						
						// Перемещаем следующий уровень еды
						if(mFoodCalc[k+GF_W] == 0) {
							mFoodCalc[k+GF_W] = 1;
							mFoodCalc[k] = d.food[k+GF_W];
						}
					}
					k++;
				}
 			}
		}		
		return wasFeed;
	}
	
	// Структура данных, которой заведует данный класс
	public static class SaveData implements Serializable {
		private static final long serialVersionUID = 1L;
		public int[] creatures = new int[GF_SIZE + GF_W];
		/**
		 * Slots 0..GF_W-1 hold the food on offer; slot i+GF_W is the one that replaces slot i.
		 */
		public int[] food   = new int[GF_W * 2];
		public float fieldSpeed = 1.0f;
	}
	public SaveData d = new SaveData();

	public float fieldSpeed = 1.0f;
	
	private int mLevel = 0;
	private int mCfgCrTypes = 6;
	private float mCfgMilkProbPerLevel = 0.0f;
	private float mCfgBonusProbPerLevel = 0.0f;
	private int mCfgBonusPerLevel = 0;
	private int mCfgLevelProps = 0;
	private float mVseyadProb = 0;
	private int mBallGenCnt = 0;
	
	// Инициализация, вызываемая при начале уровня
	private void initLevel() {
		mCfgCrTypes = cfgCrPerLevel[mLevel];
		mCfgMilkProbPerLevel = cfgMilkProbPerLevel[mLevel];
		mCfgBonusProbPerLevel = cfgBonusProbPerLevel[mLevel];
		mCfgBonusPerLevel = cfgBonusPerLevel[mLevel];
		mCfgLevelProps = cfgLevelProps[mLevel];
		// Level 0 gives 1.12; level 45 gives 1.12 + 0.7 = 1.82.
		fieldSpeed = 1.12f + (float) Math.pow(mLevel / 45.0, 0.6f) * 0.7f;
		if (mCfgLevelProps != 0) {
			// Особый уровень - увеличить скорость на 10%
			fieldSpeed *= 1.1f;
		}
		
		// Omnivores appear from index 23 on regular and ball levels, 4% per cell.
		if ((mLevel > 22) && 
				((mCfgLevelProps == LPROP_REGULAR) || 
				 (mCfgLevelProps == LPROP_BALLS))) {
			// Появляются всеяды..
			mVseyadProb = 0.04f;
		} else {
			mVseyadProb = 0;
		}
	}
		
	// Инициализация в случае, когда игра идет в режиме Survival.
	// Задается одной величиной - что-то вроде "уровня" с точки
	// зрения игрока
	public void recalcSurvival(int perelet) {

		// Level in terms of player's experience
		float tn = (float) Math.pow(perelet / 250.0, 0.7);
		
		if(tn>1.0f) tn = 1.0f;
		// perelet 0 gives tn 0: 5 types, milk 5%, bonus 6%, no omnivores. perelet 250 or more
		// gives tn 1: 8 types, milk 8%, bonus 9%.
		mCfgCrTypes = (int)(3.0f*tn) + 5;
		mCfgMilkProbPerLevel = 5.0f + 3.0f*tn;
		mCfgBonusProbPerLevel = 6.0f + 3.0f*tn;
		// Integer division gives 3 up to 5 bonus kinds, e.g. perelet 100 gives 4.
		mCfgBonusPerLevel = Math.min(perelet*2/200, 2) + 3;

		float k = (float) Math.pow(perelet / 400.0, 0.7);
		
		// k is not clamped: perelet 400 gives 1.4, and speed keeps rising after that.
		fieldSpeed =  0.9f + 0.5f*k;
		mVseyadProb = 0.05f * tn;
	}
	
	// Подсчитывает время, требуемое на разные
	// награды
	private int[] mRewardTimes = new int[REWARDS_CNT];
	private void calcRewardTimes() {
		
		float crArg = 1.18f * (float) Math.pow(
				cfgCrPerLevel[mLevel], 0.5f);
		if(cfgCrPerLevel[mLevel] == 2) crArg *= 0.92f;
		float levelArg = (((float) Math.pow(mLevel, 0.65)) + 100.0f) / 100.0f;
		// Index 0 with 4 types and 12 balls: crArg 2.36, levelArg 1, t1 about 56.6. Reward 0 is
		// then 56, reward 1 is 67.
		float t1 = 2.0f*cfgBallsPerLevel[mLevel] * crArg / levelArg;
		
		if(mCfgLevelProps == LPROP_BALLS) {
			// При уровне шариков времени требуется меньше
			t1 *= 0.24f;
		}
		
		float koef;
		// Only REWARDS_CNT-1 rewards get a real time; the last one is a 1000000 sentinel.
		for(int i=0;i<REWARDS_CNT-1;i++) {
			koef = t1*(1.0f + (float)Math.pow(i, 1.1f)*0.19f);
			mRewardTimes[i] = (int)koef;
		}
		// последняя - несуществующая
		mRewardTimes[REWARDS_CNT-1] = 1000000;
	}
	
	public int getRewardTime(int id) {
		// Ids past the end map to the sentinel.
		if (id >= REWARDS_CNT)
			id = REWARDS_CNT -1;
		return mRewardTimes[id];
	}
	
	// Дает количество типов существ, возникающих на
	// игровом поле
	public int getCrTypes() {
		return mCfgCrTypes;
	}
	
	// Заполнение начального игрового поля
	public void initialFill() {
		resetAll();

		for(int i=0;i<GF_H;i++) {
			// The bottom row is made first and never gets a ball; rows above may.
			generateCrLine(GF_H - i - 1, i != 0);
		}
		
		// Создаем кормежку
		generateFood();
	}
	
	// Генерация новой строки
	public void generateCrLine(int line, boolean gravBall) {
	
		int p = (int)(Math.random()*GF_W)%GF_W;
		
		// Не ставим шарик в ту же колонну, где шарик в строке под ней
		if((line<GF_W-1) && (d.creatures[(line+1)*GF_W+p] == CR_BALL)) {
			p = (p+1)%GF_W;
		}
		// On LPROP_BALLS rows with gravBall, cells with even (i + mBallGenCnt) get a ball, 3 of 6.
		// mBallGenCnt cycles 0, 1, 2, so rows go even, odd, even columns.
		for(int i=0;i<GF_W;i++) {
			// Генерируем ли еще шарик?
			if((mCfgLevelProps == LPROP_BALLS) && (gravBall) && 
					((i + mBallGenCnt)%2 == 0)) {
				// Генерируем
				d.creatures[line*GF_W+i] = CR_BALL;
				continue;
			}
			
			if((mCfgLevelProps != LPROP_BALLS) && (i == p) && gravBall) {
				d.creatures[line*GF_W+i] = CR_BALL;
			} else {
				
				int bono = 0;
				// The level value is a percent: 6 gives 6%. The bonus index starts at 1, so a
				// bonus creature is at least BONUSFLAG.
				if(Math.random() < mCfgBonusProbPerLevel*0.01) {
					bono = 1 + Utils.getRandomInt(mCfgBonusPerLevel);
					// Сдвигаем
					bono *= BONUSFLAG;
				}
				// An omnivore replaces the bonus rolled above and is stored without one.
				if(Math.random() < mVseyadProb) {
					// Всеяд!
					d.creatures[line*GF_W+i] = CR_OMNI_ID;
					
					continue;
				}
				
				int cri = 0;
				// Special levels use two types only: cats and dogs 1 or 5, aliens 6 or 7, primates
				// 0 or 4, cows 2 or 3.
				switch(mCfgLevelProps) {
				case LPROP_REGULAR:
				default:
					cri = (int)(Math.random()*mCfgCrTypes)%mCfgCrTypes;
					break;
				
				case LPROP_CATS_N_DOGS:
					cri = 1 + 4*((int)(Math.random()*2.0)%2);
					break;
				
				case LPROP_ALIENS:
					cri = 6 + (int)(Math.random()*2.0)%2;
					break;
					
				case LPROP_PRIMATES:
					cri = 4*((int)(Math.random()*2.0)%2);
					break;
				case LPROP_COWS:
					cri = (int)(Math.random()*2.0)%2;
					cri += 2;
					break;
				}
				
				d.creatures[line*GF_W+i] = bono + cri;
			}
		}
		mBallGenCnt = (mBallGenCnt + 1)%3;
	}
	
	// Дозаполнение еды
	public void generateFood() {
		// Slots are filled in order, and genFood reads d.food, so each new slot is computed with
		// the earlier new slots already in place.
		for(int i = 0; i < GF_W * 2; i++) {
			if(d.food[i] == -1) {
				d.food[i] = genFood(i);
				if(Math.random() < mCfgMilkProbPerLevel*0.01) {
					d.food[i] = FOOD_MILK_ID;
				}
			}
		}
	}
	
	// Ставит все значения в начальное состояние
	public void resetAll() {
		for(int i=0;i<d.creatures.length;i++) {
			d.creatures[i] = -1;
		}
		for(int i=0;i<d.food.length;i++) {
			d.food[i] = -1;
		}
		// initLevel must run before calcRewardTimes, which reads mCfgLevelProps. Survival mode
		// computes no reward times.
		if (Hub.Data.getMainData().gameMode == 0) {
			initLevel();
			calcRewardTimes();
		} else {
			// Режим Survival
			recalcSurvival(0);
		}
	}

	public void setLevelIndex(int level) {
		mLevel = level;
		// Uses mCfgLevelProps as last set by initLevel; resetAll recomputes after initLevel.
		calcRewardTimes();
	}
	
	public FgGen() {
		// The first GF_W cells hold the current food, the next GF_W the second-layer flags.
		mFoodCalc = new int[GF_W*3];
		mFgMatrix = new int[GF_SIZE];
		mFgTmpIdx = new int[GF_W];
	}
}
